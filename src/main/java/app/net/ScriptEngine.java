/*
 * Interprets compiled script functions held in ScriptCache, where each instruction is one byte
 * array and a program counter steps through the current function's frameData. The host calls run()
 * repeatedly: in state 2 it executes instructions until the script pauses, waits or ends, in state
 * 1 it waits for a delay to pass, and in state 3 it does nothing. Each instruction is decoded into
 * up to three ScriptOperand objects, their values are copied into operand1 and operand2, combined,
 * and written back by storeResult to the place the first operand names. Locals and saved return
 * cells share one fixed stack array, while a separate value stack and the result register carry
 * data to and from native calls made through the ScriptListener. Until callFunctionByName enters a
 * function, state stays 3 and run() does nothing.
 */
package app.net;

import java.util.Vector;

public final class ScriptEngine {

    /**
     * Allocates the three operand decoders and five value holders, records the listener that
     * receives native calls, and builds a 50-cell stack through init, leaving the engine idle.
     */
    public ScriptEngine(ScriptListener script) {
        firstOp = new ScriptOperand(this);
        secondOp = new ScriptOperand(this);
        thirdOp = new ScriptOperand(this);
        operand1 = new CachedValue();
        operand2 = new CachedValue();
        result = new CachedValue();
        regA = new CachedValue();
        regB = new CachedValue();
        callback = null;
        stackSize = 50;
        valueStack = new Vector();
        this.callback = script;
        init();
    }

    /**
     * Enters a function of this engine's own script by frame index. When a function is already
     * active (callDepth above 0), it first pushes three cells holding the current script index,
     * function index and pc, from the top down, then reserves the callee's frame. Example:
     * stackTop 10 and callee size 4 put the saved cells at 13, 12 and 11 and leave stackTop at 17;
     * opcode 29 undoes exactly these steps. pc becomes 0 and state 2, so the next instructions run
     * come from the callee.
     */
    private void enterFunction(int newFramePointer) {
        if (callDepth > 0) {
            stackTop += 3;
            stack[stackTop].intValue = functionScript;
            stack[stackTop - 1].intValue = functionIndex;
            stack[stackTop - 2].intValue = pc;
        }
        // The frame is taken from scriptIndex, the engine's own script, even when the active
        // function came from another script through opcode 38.
        function = ScriptCache.scripts[scriptIndex].frames[newFramePointer];
        stackTop += function.size;
        frameSize = function.size;
        functionScript = scriptIndex;
        callDepth++;
        functionIndex = newFramePointer;
        pc = 0;
        codeLength = ScriptCache.scripts[scriptIndex].frames[newFramePointer].frameData.length;
        state = 2;
    }

    /**
     * Reads a big-endian unsigned 16-bit value and advances codePos by two. The masks stop sign
     * extension: bytes 0xFF and 0x10 give 0xFF10 = 65296, so values above 32767 never come out
     * negative.
     */
    private int readShort() {
        byte b1 = code[codePos++];
        byte b2 = code[codePos++];
        return b1 << 8 & 0xff00 | b2 & 0xff;
    }

    /**
     * Fills every stack cell with a holder up front, so stores into any index below stackSize
     * never meet a null cell.
     */
    private void init() {
        stack = new CachedValue[stackSize];
        for (int i = 0; i < stackSize; i++) {
            stack[i] = new CachedValue();
        }

        // State 3 is idle: run() returns at once until a function is entered.
        state = 3;
        mode = 1;
        callDepth = 0;
        running = true;
    }

    /**
     * Copies the value named by the decoded second operand into operand2. Types 1 to 3 are
     * literals carried in the instruction, 4 and 5 absolute stack cells, 6 and 7 entries of this
     * engine's script values, 8, 9 and 20 cells counted down from stackTop, 10 and 11 values in a
     * script found by name, and 15 to 17 the regA, regB and result registers. Any other type
     * leaves operand2 as it was.
     */
    private void loadSecondOperand() {
        switch (secondOp.type) {
            case 1:
                // Literal cases set only the field matching their type; the other fields keep
                // whatever earlier instructions left there.
                operand2.valueType = 0;
                operand2.intValue = secondOp.intValue;
                break;

            case 2:
                operand2.valueType = 1;
                operand2.indexValue = secondOp.indexValue;
                break;

            case 3:
                operand2.valueType = 2;
                operand2.stringValue = secondOp.stringValue;
                break;

            case 4:
                operand2.valueType = stack[secondOp.stackIndex].valueType;
                operand2.intValue = stack[secondOp.stackIndex].intValue;
                operand2.indexValue = stack[secondOp.stackIndex].indexValue;
                operand2.stringValue = stack[secondOp.stackIndex].stringValue;
                break;

            case 5:
                operand2.valueType = stack[secondOp.stackOffset].valueType;
                operand2.intValue = stack[secondOp.stackOffset].intValue;
                operand2.indexValue = stack[secondOp.stackOffset].indexValue;
                operand2.stringValue = stack[secondOp.stackOffset].stringValue;
                break;

            case 6:
                // Type 6 indexes the values of scriptIndex directly, while type 7 uses an index
                // already combined with its run-time offset during decoding.
                operand2.valueType = ScriptCache.scripts[scriptIndex].values[secondOp.valueIndex].valueType;
                operand2.intValue = ScriptCache.scripts[scriptIndex].values[secondOp.valueIndex].intValue;
                operand2.indexValue = ScriptCache.scripts[scriptIndex].values[secondOp.valueIndex].indexValue;
                operand2.stringValue = ScriptCache.scripts[scriptIndex].values[secondOp.valueIndex].stringValue;
                break;

            case 7:
                operand2.valueType = ScriptCache.scripts[scriptIndex].values[secondOp.valueOffset].valueType;
                operand2.intValue = ScriptCache.scripts[scriptIndex].values[secondOp.valueOffset].intValue;
                operand2.indexValue = ScriptCache.scripts[scriptIndex].values[secondOp.valueOffset].indexValue;
                operand2.stringValue = ScriptCache.scripts[scriptIndex].values[secondOp.valueOffset].stringValue;
                break;

            case 8:
            case 20:
                // Counts down from the top of the stack: with stackTop 20 and stackBack 3 the
                // value comes from stack[17].
                operand2.valueType = stack[stackTop - secondOp.stackBack].valueType;
                operand2.intValue = stack[stackTop - secondOp.stackBack].intValue;
                operand2.indexValue = stack[stackTop - secondOp.stackBack].indexValue;
                operand2.stringValue = stack[stackTop - secondOp.stackBack].stringValue;
                break;

            case 9:
                operand2.valueType = stack[stackTop - secondOp.stackBackOffset].valueType;
                operand2.intValue = stack[stackTop - secondOp.stackBackOffset].intValue;
                operand2.indexValue = stack[stackTop - secondOp.stackBackOffset].indexValue;
                operand2.stringValue = stack[stackTop - secondOp.stackBackOffset].stringValue;
                break;

            case 10:
                // The script is looked up by name through ScriptCache, then findRef gives the
                // position of the named value in that script's values array; case 11 below adds
                // the offset decoded at run time.
                int index = ScriptCache.findScript(secondOp.scriptName);
                int index2 = ScriptCache.scripts[index].findRef(secondOp.functionName);
                operand2.valueType = ScriptCache.scripts[index].values[index2].valueType;
                operand2.intValue = ScriptCache.scripts[index].values[index2].intValue;
                operand2.indexValue = ScriptCache.scripts[index].values[index2].indexValue;
                operand2.stringValue = ScriptCache.scripts[index].values[index2].stringValue;
                break;

            case 11:
                int reg = ScriptCache.findScript(secondOp.scriptName);
                int index3 = ScriptCache.scripts[reg].findRef(secondOp.functionName);
                index3 += secondOp.indexOffset;
                operand2.valueType = ScriptCache.scripts[reg].values[index3].valueType;
                operand2.intValue = ScriptCache.scripts[reg].values[index3].intValue;
                operand2.indexValue = ScriptCache.scripts[reg].values[index3].indexValue;
                operand2.stringValue = ScriptCache.scripts[reg].values[index3].stringValue;
                break;

            case 15:
                operand2.valueType = regA.valueType;
                operand2.intValue = regA.intValue;
                operand2.indexValue = regA.indexValue;
                operand2.stringValue = regA.stringValue;
                break;

            case 16:
                operand2.valueType = regB.valueType;
                operand2.intValue = regB.intValue;
                operand2.indexValue = regB.indexValue;
                operand2.stringValue = regB.stringValue;
                break;

            case 17:
                operand2.valueType = result.valueType;
                operand2.intValue = result.intValue;
                operand2.indexValue = result.indexValue;
                operand2.stringValue = result.stringValue;
                break;

            case 12:
            case 13:
            case 14:
            case 18:
            case 19:
            default:
                break;
        }
    }

    /**
     * Mirrors loadSecondOperand for operand1, so binary opcodes can read both sides before
     * combining them. It adds type 19, which yields the jump target as an int, reports types 14,
     * 18 and unknown types through GameScreen.appendText without changing operand1, and silently
     * ignores types 12 and 13.
     */
    private void loadFirstOperand() {
        switch (firstOp.type) {
            case 8:
            case 20:
                operand1.valueType = stack[stackTop - firstOp.stackBack].valueType;
                operand1.intValue = stack[stackTop - firstOp.stackBack].intValue;
                operand1.indexValue = stack[stackTop - firstOp.stackBack].indexValue;
                operand1.stringValue = stack[stackTop - firstOp.stackBack].stringValue;
                break;

            case 1:
                operand1.valueType = 0;
                operand1.intValue = firstOp.intValue;
                break;

            case 2:
                operand1.valueType = 1;
                operand1.indexValue = firstOp.indexValue;
                break;

            case 3:
                operand1.valueType = 2;
                operand1.stringValue = firstOp.stringValue;
                break;

            case 4:
                operand1.valueType = stack[firstOp.stackIndex].valueType;
                operand1.intValue = stack[firstOp.stackIndex].intValue;
                operand1.indexValue = stack[firstOp.stackIndex].indexValue;
                operand1.stringValue = stack[firstOp.stackIndex].stringValue;
                break;

            case 5:
                operand1.valueType = stack[firstOp.stackOffset].valueType;
                operand1.intValue = stack[firstOp.stackOffset].intValue;
                operand1.indexValue = stack[firstOp.stackOffset].indexValue;
                operand1.stringValue = stack[firstOp.stackOffset].stringValue;
                break;

            case 6:
                operand1.valueType = ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].valueType;
                operand1.intValue = ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].intValue;
                operand1.indexValue = ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].indexValue;
                operand1.stringValue = ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].stringValue;
                break;

            case 7:
                operand1.valueType = ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].valueType;
                operand1.intValue = ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].intValue;
                operand1.indexValue = ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].indexValue;
                operand1.stringValue = ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].stringValue;
                break;

            case 9:
                operand1.valueType = stack[stackTop - firstOp.stackBackOffset].valueType;
                operand1.intValue = stack[stackTop - firstOp.stackBackOffset].intValue;
                operand1.indexValue = stack[stackTop - firstOp.stackBackOffset].indexValue;
                operand1.stringValue = stack[stackTop - firstOp.stackBackOffset].stringValue;
                break;

            case 10:
                int index = ScriptCache.findScript(firstOp.scriptName);
                int index2 = ScriptCache.scripts[index].findRef(firstOp.functionName);
                operand1.valueType = ScriptCache.scripts[index].values[index2].valueType;
                operand1.intValue = ScriptCache.scripts[index].values[index2].intValue;
                operand1.indexValue = ScriptCache.scripts[index].values[index2].indexValue;
                operand1.stringValue = ScriptCache.scripts[index].values[index2].stringValue;
                break;

            case 11:
                int reg = ScriptCache.findScript(firstOp.scriptName);
                int index3 = ScriptCache.scripts[reg].findRef(firstOp.functionName);
                index3 += firstOp.indexOffset;
                operand1.valueType = ScriptCache.scripts[reg].values[index3].valueType;
                operand1.intValue = ScriptCache.scripts[reg].values[index3].intValue;
                operand1.indexValue = ScriptCache.scripts[reg].values[index3].indexValue;
                operand1.stringValue = ScriptCache.scripts[reg].values[index3].stringValue;
                break;

            case 15:
                operand1.valueType = regA.valueType;
                operand1.intValue = regA.intValue;
                operand1.indexValue = regA.indexValue;
                operand1.stringValue = regA.stringValue;
                break;

            case 16:
                operand1.valueType = regB.valueType;
                operand1.intValue = regB.intValue;
                operand1.indexValue = regB.indexValue;
                operand1.stringValue = regB.stringValue;
                break;

            case 17:
                operand1.valueType = result.valueType;
                operand1.intValue = result.intValue;
                operand1.indexValue = result.indexValue;
                operand1.stringValue = result.stringValue;
                break;

            case 12:
            case 13:
                break;

            case 14:
            case 18:
            default:
                com.basic.GameScreen.appendText("createVarFirst()" + firstOp.type);
                break;

            // Opcode 19 relies on this case to read its jump target as an int.
            case 19:
                operand1.valueType = 0;
                operand1.intValue = firstOp.target;
                break;
        }
    }

    /**
     * Writes operand2 into the place named by the first operand, which is why every arithmetic
     * opcode leaves its result in operand2. Only location types can be targets; literal, call and
     * jump types fall to the default, which reports the type and stores nothing. All four fields
     * are copied, so the target takes the source's valueType as well as its value.
     */
    private void storeResult() {
        switch (firstOp.type) {
            case 4:
                stack[firstOp.stackIndex].valueType = operand2.valueType;
                stack[firstOp.stackIndex].intValue = operand2.intValue;
                stack[firstOp.stackIndex].indexValue = operand2.indexValue;
                stack[firstOp.stackIndex].stringValue = operand2.stringValue;
                break;

            case 5:
                stack[firstOp.stackOffset].valueType = operand2.valueType;
                stack[firstOp.stackOffset].intValue = operand2.intValue;
                stack[firstOp.stackOffset].indexValue = operand2.indexValue;
                stack[firstOp.stackOffset].stringValue = operand2.stringValue;
                break;

            case 6:
                ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].valueType = operand2.valueType;
                ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].intValue = operand2.intValue;
                ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].indexValue = operand2.indexValue;
                ScriptCache.scripts[scriptIndex].values[firstOp.valueIndex].stringValue = operand2.stringValue;
                break;

            case 7:
                ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].valueType = operand2.valueType;
                ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].intValue = operand2.intValue;
                ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].indexValue = operand2.indexValue;
                ScriptCache.scripts[scriptIndex].values[firstOp.valueOffset].stringValue = operand2.stringValue;
                break;

            case 8:
            case 20:
                stack[stackTop - firstOp.stackBack].valueType = operand2.valueType;
                stack[stackTop - firstOp.stackBack].intValue = operand2.intValue;
                stack[stackTop - firstOp.stackBack].indexValue = operand2.indexValue;
                stack[stackTop - firstOp.stackBack].stringValue = operand2.stringValue;
                break;

            case 9:
                stack[stackTop - firstOp.stackBackOffset].valueType = operand2.valueType;
                stack[stackTop - firstOp.stackBackOffset].intValue = operand2.intValue;
                stack[stackTop - firstOp.stackBackOffset].indexValue = operand2.indexValue;
                stack[stackTop - firstOp.stackBackOffset].stringValue = operand2.stringValue;
                break;

            // The target script and value index are looked up by name on every store; nothing is
            // cached between instructions.
            case 10:
                int index = ScriptCache.findScript(firstOp.scriptName);
                int index2 = ScriptCache.scripts[index].findRef(firstOp.functionName);
                ScriptCache.scripts[index].values[index2].valueType = operand2.valueType;
                ScriptCache.scripts[index].values[index2].intValue = operand2.intValue;
                ScriptCache.scripts[index].values[index2].indexValue = operand2.indexValue;
                ScriptCache.scripts[index].values[index2].stringValue = operand2.stringValue;
                break;

            case 11:
                int reg = ScriptCache.findScript(firstOp.scriptName);
                int index3 = ScriptCache.scripts[reg].findRef(firstOp.functionName);
                index3 += firstOp.indexOffset;
                ScriptCache.scripts[reg].values[index3].valueType = operand2.valueType;
                ScriptCache.scripts[reg].values[index3].intValue = operand2.intValue;
                ScriptCache.scripts[reg].values[index3].indexValue = operand2.indexValue;
                ScriptCache.scripts[reg].values[index3].stringValue = operand2.stringValue;
                break;

            case 15:
                regA.valueType = operand2.valueType;
                regA.intValue = operand2.intValue;
                regA.indexValue = operand2.indexValue;
                regA.stringValue = operand2.stringValue;
                break;

            case 16:
                regB.valueType = operand2.valueType;
                regB.intValue = operand2.intValue;
                regB.indexValue = operand2.indexValue;
                regB.stringValue = operand2.stringValue;
                break;

            case 17:
                result.valueType = operand2.valueType;
                result.intValue = operand2.intValue;
                result.indexValue = operand2.indexValue;
                result.stringValue = operand2.stringValue;
                break;

            default:
                com.basic.GameScreen.appendText("moveVarSecondToVarFirst()" + firstOp.type);
                break;
        }
    }

    /**
     * Reads the operand type byte at codePos and then only the bytes that type needs, leaving
     * codePos just past them so the next operand decodes from the right place. Names and
     * dependencies are read from the tables of functionScript, the script whose function is
     * running, whereas value types 6 and 7 are later resolved against scriptIndex. Types 2 and 15
     * to 17 carry no further bytes, and an unknown type is reported and consumes nothing more.
     */
    private void decodeFirstOperand() {
        firstOp.type = code[codePos++];
        switch (firstOp.type) {
            case 1:
                firstOp.intValue = readShort();
                break;

            case 2:
            case 15:
            case 16:
            case 17:
                break;

            default:
                com.basic.GameScreen.appendText("OPFIRST TYPE UNKONW");
                break;

            case 3:
                int reg = readShort();
                firstOp.stringValue = ScriptCache.scripts[functionScript].names[reg];
                break;

            case 6:
                firstOp.valueIndex = readShort();
                break;

            // Offset forms add a second value read at run time: bytes 7, 0x00, 0x05, 1, 0x00, 0x02
            // give valueOffset 5 + 2 = 7.
            case 7:
                firstOp.valueOffset = readShort();
                firstOp.valueOffset += readOperandValue();
                break;

            case 8:
            case 20:
                firstOp.stackBack = readShort();
                break;

            case 9:
                firstOp.stackBackOffset = readShort();
                firstOp.stackBackOffset += readOperandValue();
                break;

            case 4:
                firstOp.stackIndex = readShort();
                break;

            case 5:
                firstOp.stackOffset = readShort();
                firstOp.stackOffset += readOperandValue();
                break;

            // Layout is a 16-bit index into dependencies, one skipped byte, then a 16-bit index
            // into names: six bytes including the type.
            case 10:
                int reg3 = readShort();
                firstOp.scriptName = ScriptCache.scripts[functionScript].dependencies[reg3];
                codePos++;
                int reg4 = readShort();
                firstOp.functionName = ScriptCache.scripts[functionScript].names[reg4];
                break;

            // Unlike case 10, the script name comes from the names table, and a run-time index
            // offset follows the function name.
            case 11:
                int reg1 = readShort();
                firstOp.scriptName = ScriptCache.scripts[functionScript].names[reg1];
                codePos++;
                int reg2 = readShort();
                firstOp.functionName = ScriptCache.scripts[functionScript].names[reg2];
                firstOp.indexOffset = readOperandValue();
                break;

            case 12:
                firstOp.functionIndex = readShort();
                break;

            case 18:
                int reg5 = readShort();
                firstOp.callName = ScriptCache.scripts[functionScript].names[reg5];
                break;

            case 19:
                firstOp.target = readShort();
                break;
        }
    }

    /**
     * Same byte layout as decodeFirstOperand, filling secondOp; it must run after the first
     * operand is decoded because both read from the shared codePos.
     */
    private void decodeSecondOperand() {
        secondOp.type = code[codePos++];
        switch (secondOp.type) {
            case 11:
                int reg1 = readShort();
                secondOp.scriptName = ScriptCache.scripts[functionScript].names[reg1];
                codePos++;
                int reg2 = readShort();
                secondOp.functionName = ScriptCache.scripts[functionScript].names[reg2];
                secondOp.indexOffset = readOperandValue();
                break;

            case 2:
            case 15:
            case 16:
            case 17:
                break;

            default:
                com.basic.GameScreen.appendText("OPSECOND TYPE UNKONW");
                break;

            case 1:
                secondOp.intValue = readShort();
                break;

            case 3:
                int reg = readShort();
                secondOp.stringValue = ScriptCache.scripts[functionScript].names[reg];
                break;

            case 10:
                int reg3 = readShort();
                secondOp.scriptName = ScriptCache.scripts[functionScript].dependencies[reg3];
                codePos++;
                int reg4 = readShort();
                secondOp.functionName = ScriptCache.scripts[functionScript].names[reg4];
                break;

            case 4:
                secondOp.stackIndex = readShort();
                break;

            case 5:
                secondOp.stackOffset = readShort();
                secondOp.stackOffset += readOperandValue();
                break;

            case 6:
                secondOp.valueIndex = readShort();
                break;

            case 7:
                secondOp.valueOffset = readShort();
                secondOp.valueOffset += readOperandValue();
                break;

            case 8:
            case 20:
                secondOp.stackBack = readShort();
                break;

            case 9:
                secondOp.stackBackOffset = readShort();
                secondOp.stackBackOffset += readOperandValue();
                break;

            case 12:
                secondOp.functionIndex = readShort();
                break;

            case 18:
                int reg5 = readShort();
                secondOp.callName = ScriptCache.scripts[functionScript].names[reg5];
                break;

            case 19:
                secondOp.target = readShort();
                break;
        }
    }

    /**
     * Only type 19, a 16-bit jump target, is accepted as a third operand; the conditional jumps 20
     * to 25 read it.
     */
    private void decodeThirdOperand() {
        thirdOp.type = code[codePos++];
        switch (thirdOp.type) {
            default:
                com.basic.GameScreen.appendText("OPTHIRD TYPE UNKONW");
                break;

            case 19:
                thirdOp.target = readShort();
                break;
        }
    }

    /**
     * Reads an int used as a run-time offset. Register types 15 to 17 consume only the type byte;
     * every other type is followed by a 16-bit field, returned as is for type 1 or used as an
     * index for types 4, 6 and 8. Example: bytes 8, 0x00, 0x02 with stackTop 20 return
     * stack[18].intValue. Unlisted types still consume the 16-bit field and return -1.
     */
    private int readOperandValue() {
        byte operandType = code[codePos++];
        int value = -1;
        if (operandType == 15) {
            value = regA.intValue;
        } else if (operandType == 16) {
            value = regB.intValue;
        } else if (operandType == 17) {
            value = result.intValue;
        } else {
            value = readShort();
            switch (operandType) {
                case 1:
                    break;

                case 4:
                    value = stack[value].intValue;
                    break;

                case 6:
                    value = ScriptCache.scripts[scriptIndex].values[value].intValue;
                    break;

                case 8:
                    value = stack[stackTop - value].intValue;
                    break;

                default:
                    value = -1;
                    break;
            }
        }
        return value;
    }

    /**
     * Removes the newest entry from valueStack and returns a fresh copy, so callers may change it
     * without touching anything else. On an empty stack, elementAt(-1) throws
     * ArrayIndexOutOfBoundsException.
     */
    private CachedValue popValue() {
        int size = valueStack.size();
        CachedValue variable = (CachedValue) valueStack.elementAt(size - 1);
        valueStack.removeElementAt(size - 1);
        CachedValue copy = new CachedValue();
        copy.valueType = variable.valueType;
        copy.intValue = variable.intValue;
        copy.indexValue = variable.indexValue;
        copy.stringValue = variable.stringValue;
        return copy;
    }

    public final int getSlot() {
        return slot;
    }

    /**
     * slot is a byte: setSlot(300) stores 44, and setSlot(200) reads back as -56.
     */
    public final void setSlot(int value) {
        slot = (byte) value;
    }

    /**
     * Searches this engine's script for the first function whose name equals functionName and
     * enters it through enterFunction. If none matches, a message is appended to the GameScreen
     * text and the engine's state is left unchanged.
     */
    public final void callFunctionByName(String functionName) {
        int functionCount = ScriptCache.scripts[scriptIndex].frames.length;
        int functionScriptIndex = -1;
        for (int i = 0; i < functionCount; i++) {
            if (ScriptCache.scripts[scriptIndex].frames[i].name.equals(functionName)) {
                functionScriptIndex = i;
                break;
            }
        }
        if (functionScriptIndex == -1) {
            com.basic.GameScreen.appendText("脚本没有这个方法" + functionName);
        } else {
            enterFunction(functionScriptIndex);
        }
    }

    /**
     * Clearing running stops the run loop before its next instruction while keeping pc and state,
     * so setting it again lets the next run() continue where execution stopped.
     */
    public final void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * In state 2 it executes instructions of the current function until running is cleared, the
     * state changes, or yielded is set; pc counts whole instructions, each one byte array of
     * frameData. In state 1 it only checks whether the wait started by opcode 31 has passed. State
     * 3 does nothing.
     */
    public final void run() {
        switch (state) {
            case 2:
                yielded = false;

                while (true) {
                    if (!running || state != 2) {
                        break;
                    }

                    // Running past the last instruction sets state 3 and stops the engine even
                    // inside a nested call; only opcode 29 returns to a caller.
                    if (pc < codeLength) {
                        code = function.frameData[pc];
                        codePos = 0;

                        // The first byte is the opcode; the decode calls continue from codePos 1
                        // and each consumes exactly its own operand's bytes.
                        byte opcode = code[codePos++];
                        switch (opcode) {
                            case 0:
                                decodeFirstOperand();
                                decodeSecondOperand();

                                // A move needs no loadFirstOperand, because the first operand is
                                // only a destination.
                                loadSecondOperand();
                                storeResult();
                                break;

                            case 1:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();

                                // If either side is a string, both are turned into text with
                                // resolveValue and joined first then second; otherwise the ints
                                // are added. The result stays in operand2 for storeResult.
                                if (operand1.valueType == 2) {
                                    operand2.stringValue = operand1.resolveValue() + operand2.resolveValue();
                                } else if (operand2.valueType == 2) {
                                    operand2.stringValue = operand1.resolveValue() + operand2.resolveValue();
                                } else {
                                    operand2.intValue += operand1.intValue;
                                }

                                storeResult();
                                break;

                            case 2:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();

                                operand2.intValue = operand1.intValue - operand2.intValue;
                                storeResult();
                                break;

                            case 3:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();

                                operand2.intValue *= operand1.intValue;
                                storeResult();
                                break;

                            case 4:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();

                                // Integer division truncates toward zero, so -7 / 2 is -3; a zero
                                // divisor throws ArithmeticException out of run().
                                operand2.intValue = operand1.intValue / operand2.intValue;
                                storeResult();
                                break;

                            case 5:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();

                                // The remainder takes the sign of the dividend: -7 % 2 is -1, and
                                // a zero divisor throws ArithmeticException.
                                operand2.intValue = operand1.intValue % operand2.intValue;
                                storeResult();
                                break;

                            case 6:
                                break;

                            case 7:
                                decodeFirstOperand();

                                // Aliasing secondOp to firstOp lets loadSecondOperand read the
                                // single operand's current value; a fresh ScriptOperand is put
                                // back because otherwise the next two-operand instruction would
                                // decode both operands into one object.
                                secondOp = firstOp;
                                loadSecondOperand();

                                secondOp = new ScriptOperand(this);
                                // Bitwise complement in place: 5 becomes -6.
                                operand2.intValue = ~operand2.intValue;
                                storeResult();
                                break;

                            case 8:
                                decodeFirstOperand();
                                secondOp = firstOp;
                                loadSecondOperand();
                                secondOp = new ScriptOperand(this);
                                // Increment wraps on overflow: 2147483647 becomes -2147483648;
                                // opcode 9 below wraps the other way.
                                operand2.intValue++;
                                storeResult();
                                break;

                            case 9:
                                decodeFirstOperand();
                                secondOp = firstOp;
                                loadSecondOperand();
                                secondOp = new ScriptOperand(this);
                                operand2.intValue--;
                                storeResult();
                                break;

                            case 10:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();
                                operand2.intValue = operand1.intValue & operand2.intValue;
                                storeResult();
                                break;

                            case 11:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();
                                operand2.intValue = operand1.intValue | operand2.intValue;
                                storeResult();
                                break;

                            case 12:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();
                                operand2.intValue = operand1.intValue ^ operand2.intValue;
                                storeResult();
                                break;

                            case 13:
                                decodeFirstOperand();
                                loadFirstOperand();
                                // The complement is stored back into the operand, an int.
                                operand2.valueType = 0;
                                operand2.intValue = ~operand1.intValue;
                                storeResult();
                                break;

                            case 14:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();
                                // Java uses only the low five bits of an int shift count, so a
                                // count of 33 shifts by 1.
                                operand2.intValue = operand1.intValue << operand2.intValue;
                                storeResult();
                                break;

                            case 15:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                loadFirstOperand();
                                loadSecondOperand();
                                // Arithmetic shift keeps the sign: -8 >> 1 is -4.
                                operand2.intValue = operand1.intValue >> operand2.intValue;
                                storeResult();
                                break;

                            case 16:
                            case 17:
                            case 18:
                            case 32:
                                break;

                            case 19:
                                decodeFirstOperand();
                                loadFirstOperand();
                                // unconditional jump; pc is advanced again after the switch
                                pc = operand1.intValue;
                                pc--;
                                break;

                            case 26:
                                decodeFirstOperand();
                                loadFirstOperand();

                                // A new holder is pushed because operand1 is reused by every
                                // instruction; pushing it directly would let later loads change
                                // the stacked value.
                                CachedValue copy = new CachedValue();
                                copy.valueType = operand1.valueType;
                                copy.intValue = operand1.intValue;
                                copy.indexValue = operand1.indexValue;
                                copy.stringValue = operand1.stringValue;
                                valueStack.addElement(copy);
                                break;

                            case 27:
                                decodeFirstOperand();
                                // operand2 is replaced by the popped copy so storeResult writes it
                                // into the first operand's place.
                                operand2 = popValue();
                                storeResult();
                                break;

                            // Conditional jumps compare ints only and jump when the test holds; pc
                            // is set one below the target because the shared pc++ after the switch
                            // adds it back. Opcodes 20 to 25 test ==, !=, >, <, >= and <=
                            // respectively.
                            case 24:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                decodeThirdOperand();

                                loadFirstOperand();
                                loadSecondOperand();

                                if (operand1.intValue >= operand2.intValue) {
                                    pc = thirdOp.target;
                                    pc--;
                                }
                                break;

                            case 23:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                decodeThirdOperand();

                                loadFirstOperand();
                                loadSecondOperand();

                                if (operand1.intValue < operand2.intValue) {
                                    pc = thirdOp.target;
                                    pc--;
                                }
                                break;

                            case 20:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                decodeThirdOperand();

                                loadFirstOperand();
                                loadSecondOperand();

                                if (operand1.intValue == operand2.intValue) {
                                    pc = thirdOp.target;
                                    pc--;
                                }
                                break;

                            case 21:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                decodeThirdOperand();

                                loadFirstOperand();
                                loadSecondOperand();

                                if (operand1.intValue != operand2.intValue) {
                                    pc = thirdOp.target;
                                    pc--;
                                }
                                break;

                            case 22:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                decodeThirdOperand();

                                loadFirstOperand();
                                loadSecondOperand();

                                if (operand1.intValue > operand2.intValue) {
                                    pc = thirdOp.target;
                                    pc--;
                                }
                                break;

                            case 25:
                                decodeFirstOperand();
                                decodeSecondOperand();
                                decodeThirdOperand();

                                loadFirstOperand();
                                loadSecondOperand();

                                if (operand1.intValue <= operand2.intValue) {
                                    pc = thirdOp.target;
                                    pc--;
                                }
                                break;

                            case 28:
                                decodeFirstOperand();
                                // enterFunction sets pc to 0, so this decrement and the increment
                                // after the switch leave the callee starting at instruction 0.
                                enterFunction(firstOp.functionIndex);
                                pc--;
                                break;

                            case 29:
                                // Return. At the outermost level the engine goes idle with
                                // stackTop reset to 3. Otherwise it drops the callee's frame,
                                // reads back the three saved cells and resumes the caller.
                                // Example: a call at pc 7 saved 7, so pc becomes 8, minus 1 below,
                                // plus 1 after the switch, and execution continues at instruction
                                // 8.
                                callDepth--;

                                if (callDepth <= 0) {
                                    state = 3;
                                    pc = 0;
                                    codeLength = 0;
                                    stackTop = 3;
                                } else {
                                    // Order matters: popping the frame first puts stackTop on the
                                    // saved script index, and only then are the three saved cells
                                    // dropped.
                                    stackTop -= frameSize;

                                    int newSP = stack[stackTop].intValue;
                                    int newFP = stack[stackTop - 1].intValue;
                                    int newRADDR = stack[stackTop - 2].intValue;

                                    stackTop -= 3;
                                    function = ScriptCache.scripts[newSP].frames[newFP];
                                    // frameSize is restored to the caller's size so the caller's
                                    // own later return pops the right number of cells.
                                    frameSize = function.size;
                                    functionScript = newSP;
                                    functionIndex = newFP;
                                    pc = newRADDR + 1;
                                    codeLength = ScriptCache.scripts[newSP].frames[newFP].frameData.length;
                                    state = 2;
                                }

                                // Cancels the shared pc++ so the restored pc is used unchanged; at
                                // the outermost level pc ends at 0.
                                pc--;
                                break;

                            case 30:
                                // Native call. A name without an underscore goes to the listener;
                                // otherwise it is split at the first underscore, so
                                // "map_open_door" gives script "map" and event "open_door",
                                // dispatched through ScriptCache. Arguments and results travel
                                // through valueStack and the result register, and a listener may
                                // call setRunning(false) to pause this engine once the call
                                // returns.
                                decodeFirstOperand();

                                int regStart = firstOp.callName.indexOf("_");

                                if (regStart == -1) {
                                    callback.onEvent(this, firstOp.callName);
                                } else {
                                    String scriptName = firstOp.callName.substring(0, regStart);
                                    String eventName = firstOp.callName.substring(regStart + 1, firstOp.callName.length());
                                    ScriptCache.getInstance().dispatchEvent(this, scriptName, eventName);
                                }
                                break;

                            case 31:
                                // Wait. State 1 ends the loop after pc moves past this
                                // instruction, and run() returns to state 2 once more than the
                                // delay has passed; for example, a 500 ms wait started at time
                                // 1000 resumes on the first run() at 1501 or later.
                                decodeFirstOperand();
                                loadFirstOperand();

                                int delay = operand1.intValue;

                                state = 1;
                                startTime = System.currentTimeMillis();
                                delayMillis = delay;
                                break;

                            case 38:
                                // Calls a function in another script named by the first operand,
                                // which must be type 10 or 11. It saves return cells like
                                // enterFunction but finds the function by name with findFrame;
                                // opcode 29 restores the saved functionScript, so the return lands
                                // back in the calling script.
                                decodeFirstOperand();

                                String moduleName = firstOp.scriptName;
                                String moduleFunctionName = firstOp.functionName;

                                if (callDepth > 0) {
                                    stackTop += 3;
                                    stack[stackTop].intValue = functionScript;
                                    stack[stackTop - 1].intValue = functionIndex;
                                    stack[stackTop - 2].intValue = pc;
                                }

                                // Lookups by name happen on every call, and the found script
                                // becomes functionScript, so later decodes use its name tables
                                // while value types 6 and 7 still address this engine's own
                                // script.
                                int targetIndex = ScriptCache.findScript(moduleName);
                                int targetFunctionIndex = ScriptCache.scripts[targetIndex].findFrame(moduleFunctionName);
                                function = ScriptCache.scripts[targetIndex].frames[targetFunctionIndex];
                                stackTop += function.size;
                                functionScript = targetIndex;
                                frameSize = function.size;
                                callDepth++;
                                functionScript = targetIndex;
                                functionIndex = targetFunctionIndex;
                                pc = 0;
                                codeLength = ScriptCache.scripts[targetIndex].frames[targetFunctionIndex].frameData.length;
                                state = 2;
                                pc--;
                                break;

                            default:
                                com.basic.GameScreen.appendText("没有此命令");
                                break;
                        }

                        // Shared step to the next instruction; jumps, calls and returns compensate
                        // with pc-- above.
                        pc++;
                    } else {
                        state = 3;
                    }

                    // Checked after each instruction; ends this run() call without changing state.
                    if (yielded) {
                        break;
                    }
                }
                break;

            case 1:
                // Strictly greater, so even a delay of 0 needs the clock to advance at least one
                // millisecond.
                if (System.currentTimeMillis() - startTime > delayMillis) {
                    state = 2;
                }
                break;

            case 3:
            default:
                break;
        }
    }

    /**
     * Sets the result register, which scripts read as operand type 17, rather than the value
     * stack; a native call hands its return value back this way.
     */
    public final void pushInt(int value) {
        result.valueType = 0;
        result.intValue = value;
    }

    /**
     * intValue is left as it was; only valueType 2 tells readers to use the string.
     */
    public final void pushString(String value) {
        result.valueType = 2;
        result.stringValue = value;
    }

    /**
     * true becomes 1 and false 0, matching popBoolean, which treats any non-zero int as true.
     */
    public final void pushBoolean(boolean value) {
        result.valueType = 0;
        if (value) {
            result.intValue = 1;
        } else {
            result.intValue = 0;
        }
    }

    /**
     * Reads the int of the newest value pushed by opcode 26, leaving that copy in operand2.
     */
    public final int popInt() {
        operand2 = popValue();
        return operand2.intValue;
    }

    public final boolean popBoolean() {
        operand2 = popValue();
        return operand2.intValue != 0;
    }

    /**
     * Int and index entries are turned into decimal text, so an int 42 yields "42"; string entries
     * are returned as stored.
     */
    public final String popString() {
        operand2 = popValue();

        if (operand2.valueType == 0) {
            operand2.stringValue = operand2.intValue + "";
        } else if (operand2.valueType == 1) {
            operand2.stringValue = operand2.indexValue + "";
        }

        return operand2.stringValue;
    }

    /**
     * Receives native calls whose name has no underscore (opcode 30).
     */
    ScriptListener callback;

    /**
     * 1 waiting on a delay, 2 executing, 3 idle or finished; run() dispatches on it.
     */
    public byte state;
    /**
     * Register named by operand type 17 and set by the push methods.
     */
    private CachedValue result;
    private CachedValue operand1;
    /**
     * Holds the second value and, after each opcode, the value storeResult writes; the pop methods
     * replace it with a new copy.
     */
    private CachedValue operand2;
    /**
     * regA and regB are general registers named by operand types 15 and 16.
     */
    private CachedValue regA;
    private CachedValue regB;
    /**
     * Holds locals of every active frame plus three saved cells per nested call; stackTop indexes
     * the current top cell.
     */
    private CachedValue stack[];
    public int stackTop;
    /**
     * A byte, so the stack can never be given more than 127 cells.
     */
    private byte stackSize;

    private int mode;
    /**
     * Script whose tables decode names and which is saved for returns; after opcode 38 it can
     * differ from scriptIndex.
     */
    private int functionScript;
    private int functionIndex;
    /**
     * Number of active functions; the outermost call saves no return cells.
     */
    private int callDepth;
    /**
     * Read position inside the current instruction's byte array.
     */
    private int codePos;
    /**
     * Cell count of the active function's frame, removed from the stack on return.
     */
    private int frameSize;
    private int codeLength;
    /**
     * Index of the current instruction in function.frameData, not a byte offset.
     */
    private int pc;

    /**
     * Wait start and length in milliseconds, set by opcode 31 and checked in state 1.
     */
    private long startTime;
    private int delayMillis;

    private FrameData function;

    private byte code[];
    /**
     * Reused decoders for up to three operands; opcodes 7 to 9 briefly alias secondOp to firstOp.
     */
    private ScriptOperand firstOp;
    private ScriptOperand secondOp;
    private ScriptOperand thirdOp;

    private byte slot;

    /**
     * Cleared by setRunning(false) to pause the run loop without losing position.
     */
    private boolean running;
    private boolean yielded;

    public String scriptName;
    /**
     * Index in ScriptCache.scripts of this engine's own script, used by calls by name or index and
     * by value types 6 and 7.
     */
    public byte scriptIndex;
    /**
     * Argument stack filled by opcode 26 and drained by opcode 27 and the pop methods.
     */
    private Vector valueStack;
}
