// Stand-in for Create: the text beside a configuration input.
package com.simibubi.create.foundation.gui.widget;

public class Label {
}
