// Stand-in for DataFixerUpper: how settled a piece of data is (stable, experimental, deprecated).
package com.mojang.serialization;

public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable", 0);
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental", 0);

    private final String name;
    private final int since;

    private Lifecycle(String name, int since) {
        this.name = name;
        this.since = since;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    public static Lifecycle deprecated(int since) {
        return new Lifecycle("Deprecated", since);
    }

    public boolean isDeprecated() {
        return name.equals("Deprecated");
    }

    public int since() {
        return since;
    }

    /** The less settled of the two: experimental wins over deprecated, which wins over stable. */
    public Lifecycle add(Lifecycle other) {
        if (this == EXPERIMENTAL || other == EXPERIMENTAL) {
            return EXPERIMENTAL;
        }
        if (isDeprecated() && other.isDeprecated()) {
            return since <= other.since ? this : other;
        }
        return isDeprecated() ? this : other;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Lifecycle l && l.name.equals(name) && l.since == since;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + since;
    }

    @Override
    public String toString() {
        return isDeprecated() ? name + "[" + since + "]" : name;
    }
}
