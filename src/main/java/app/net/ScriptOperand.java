package app.net;

/**
 * One decoded operand of the current instruction: its type byte and the payload fields that type
 * fills.
 */
final class ScriptOperand {
    byte type;

    int intValue, indexValue, stackIndex, stackOffset, valueIndex, valueOffset,
        stackBack, stackBackOffset, indexOffset, functionIndex, target;

    String stringValue, scriptName, functionName, callName;

    ScriptOperand(ScriptEngine owner) {
    }
}
