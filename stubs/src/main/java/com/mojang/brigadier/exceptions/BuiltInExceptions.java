// Stand-in for Brigadier: the error types the reader, the argument types and the dispatcher throw.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * Each instance builds its own exception types, where real Brigadier holds them in static fields
 * shared by every instance, so a type from one instance is not the same object as the matching
 * type from another; compare types only through CommandSyntaxException.BUILT_IN_EXCEPTIONS.
 */
public class BuiltInExceptions {
    private final SimpleCommandExceptionType readerExpectedStartOfQuote = new SimpleCommandExceptionType(
            new LiteralMessage("Expected quote to start a string"));
    private final SimpleCommandExceptionType readerExpectedEndOfQuote = new SimpleCommandExceptionType(
            new LiteralMessage("Unclosed quoted string"));
    private final SimpleCommandExceptionType readerExpectedBool = new SimpleCommandExceptionType(
            new LiteralMessage("Expected boolean"));
    private final SimpleCommandExceptionType readerExpectedInt = new SimpleCommandExceptionType(
            new LiteralMessage("Expected integer"));
    private final SimpleCommandExceptionType readerExpectedLong = new SimpleCommandExceptionType(
            new LiteralMessage("Expected long"));
    private final SimpleCommandExceptionType readerExpectedDouble = new SimpleCommandExceptionType(
            new LiteralMessage("Expected double"));
    private final SimpleCommandExceptionType readerExpectedFloat = new SimpleCommandExceptionType(
            new LiteralMessage("Expected float"));
    /**
     * Real Brigadier's message here is "Unknown command"; this stub uses different text.
     */
    private final SimpleCommandExceptionType dispatcherUnknownCommand = new SimpleCommandExceptionType(
            new LiteralMessage("Unknown or incomplete command, see below for error"));
    private final SimpleCommandExceptionType dispatcherUnknownArgument = new SimpleCommandExceptionType(
            new LiteralMessage("Incorrect argument for command"));
    private final SimpleCommandExceptionType dispatcherExpectedArgumentSeparator = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final DynamicCommandExceptionType readerInvalidEscape = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Invalid escape sequence '%s' in quoted string", a)));
    private final DynamicCommandExceptionType readerInvalidBool = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Invalid boolean, expected 'true' or 'false' but found '%s'", a)));
    private final DynamicCommandExceptionType readerInvalidInt = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Invalid integer '%s'", a)));
    private final DynamicCommandExceptionType readerInvalidLong = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Invalid long '%s'", a)));
    private final DynamicCommandExceptionType readerInvalidDouble = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Invalid double '%s'", a)));
    private final DynamicCommandExceptionType readerInvalidFloat = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Invalid float '%s'", a)));
    private final DynamicCommandExceptionType readerExpectedSymbol = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Expected '%s'", a)));
    private final DynamicCommandExceptionType literalIncorrect = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Expected literal %s", a)));
    private final DynamicCommandExceptionType dispatcherParseException = new DynamicCommandExceptionType(
            a -> new LiteralMessage(String.format("Could not parse command: %s", a)));
    private final Dynamic2CommandExceptionType doubleTooLow = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Double must not be less than %s, found %s", a, b)));
    private final Dynamic2CommandExceptionType doubleTooHigh = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Double must not be more than %s, found %s", a, b)));
    private final Dynamic2CommandExceptionType floatTooLow = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Float must not be less than %s, found %s", a, b)));
    private final Dynamic2CommandExceptionType floatTooHigh = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Float must not be more than %s, found %s", a, b)));
    private final Dynamic2CommandExceptionType integerTooLow = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Integer must not be less than %s, found %s", a, b)));
    private final Dynamic2CommandExceptionType integerTooHigh = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Integer must not be more than %s, found %s", a, b)));
    private final Dynamic2CommandExceptionType longTooLow = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Long must not be less than %s, found %s", a, b)));
    private final Dynamic2CommandExceptionType longTooHigh = new Dynamic2CommandExceptionType(
            (a, b) -> new LiteralMessage(String.format("Long must not be more than %s, found %s", a, b)));

    public SimpleCommandExceptionType readerExpectedStartOfQuote() {
        return readerExpectedStartOfQuote;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return readerExpectedEndOfQuote;
    }

    public SimpleCommandExceptionType readerExpectedBool() {
        return readerExpectedBool;
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return readerExpectedInt;
    }

    public SimpleCommandExceptionType readerExpectedLong() {
        return readerExpectedLong;
    }

    public SimpleCommandExceptionType readerExpectedDouble() {
        return readerExpectedDouble;
    }

    public SimpleCommandExceptionType readerExpectedFloat() {
        return readerExpectedFloat;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return dispatcherUnknownCommand;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return dispatcherUnknownArgument;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return dispatcherExpectedArgumentSeparator;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return readerInvalidEscape;
    }

    public DynamicCommandExceptionType readerInvalidBool() {
        return readerInvalidBool;
    }

    public DynamicCommandExceptionType readerInvalidInt() {
        return readerInvalidInt;
    }

    public DynamicCommandExceptionType readerInvalidLong() {
        return readerInvalidLong;
    }

    public DynamicCommandExceptionType readerInvalidDouble() {
        return readerInvalidDouble;
    }

    public DynamicCommandExceptionType readerInvalidFloat() {
        return readerInvalidFloat;
    }

    public DynamicCommandExceptionType readerExpectedSymbol() {
        return readerExpectedSymbol;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return literalIncorrect;
    }

    public DynamicCommandExceptionType dispatcherParseException() {
        return dispatcherParseException;
    }

    public Dynamic2CommandExceptionType doubleTooLow() {
        return doubleTooLow;
    }

    public Dynamic2CommandExceptionType doubleTooHigh() {
        return doubleTooHigh;
    }

    public Dynamic2CommandExceptionType floatTooLow() {
        return floatTooLow;
    }

    public Dynamic2CommandExceptionType floatTooHigh() {
        return floatTooHigh;
    }

    public Dynamic2CommandExceptionType integerTooLow() {
        return integerTooLow;
    }

    public Dynamic2CommandExceptionType integerTooHigh() {
        return integerTooHigh;
    }

    public Dynamic2CommandExceptionType longTooLow() {
        return longTooLow;
    }

    public Dynamic2CommandExceptionType longTooHigh() {
        return longTooHigh;
    }
}
