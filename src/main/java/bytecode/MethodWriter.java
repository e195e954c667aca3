/*
 * Encodes one method for a class file: instruction callbacks append bytes to a private buffer,
 * resolving classes, members and constants through the owning ClassWriter's pool. The constructor
 * links the writer onto the ClassWriter's method list. getSize must run before the pool is
 * written, because it registers the Code and Exceptions names that put later emits along with the
 * flags, indexes and attributes.
 */
package bytecode;

/**
 * Writes the code and the exceptions of a single method.
 */
public class MethodWriter implements CodeVisitor {

    /**
     * The next method writer (see {@link ClassWriter#firstMethod firstMethod}).
     */

    MethodWriter next;

    /**
     * The class writer to which this method must be added.
     */

    final ClassWriter owner;

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /**
     * Access flags of this method.
     */

    private int access;

    /**
     * The index of the constant pool item that contains the name of this
     * method.
     */

    private final int nameIndex;

    /**
     * The index of the constant pool item that contains the descriptor of this
     * method.
     */

    private final int descriptorIndex;

    /**
     * The number of exceptions that can be thrown by this method.
     */

    int exceptionCount;

    /**
     * The exceptions that can be thrown by this method. More precisely, this
     * array contains the indexes of the constant pool items that contain the
     * internal names of these exception classes.
     */

    int[] exceptions;

    /**
     * Raw bytecode; when empty, no Code attribute is written.
     */
    private ByteVector code = new ByteVector();

    /**
     * Stored by setMaxs and written as given; nothing here computes them.
     */
    private int maxStack;

    private int maxLocals;

    public MethodWriter(
            final ClassWriter cw,
            final int access,
            final String name,
            final String desc,
            final String signature,
            final String[] exceptions) {
        // Appends to the owner's method list through firstMethod or the old tail's next.
        if (cw.firstMethod == null) {
            cw.firstMethod = this;
        } else {
            cw.lastMethod.next = this;
        }
        cw.lastMethod = this;
        owner = cw;
        this.access = access;
        nameIndex = cw.newUtf8(name);
        descriptorIndex = cw.newUtf8(desc);
        if (exceptions != null && exceptions.length > 0) {
            exceptionCount = exceptions.length;
            this.exceptions = new int[exceptionCount];
            for (int i = 0; i < exceptionCount; ++i) {
                // A null or empty exceptions array leaves exceptionCount at 0, so no Exceptions
                // attribute is written.
                this.exceptions[i] = cw.newClass(exceptions[i]).index;
            }
        }
    }

    @Override
    public void iinc(final int var, final int inc) {
        code.putByte(Const.IINC).putByteByte(var, inc);
    }

    @Override
    public void typeInsn(final int opcode, final String desc) {
        Symbol sym = owner.newClass(desc);
        code.putByteShort(opcode, sym.index);
    }

    @Override
    public void memberInsn(
            final int opcode,
            final String owner,
            final String name,
            final String desc) {
        Symbol sym = this.owner.newField(owner, name, desc);
        code.putByteShort(opcode, sym.index);
    }

    @Override
    public void varInsn(final int opcode, final int var) {
        code.putByteByte(opcode, var);
    }

    @Override
    public void insn(final int opcode) {
        this.code.putByte(opcode);
    }

    @Override
    public void intInsn(final int opcode, final int operand) {
        // Operands 0 to 3 take one-byte forms, RET excepted; with standard opcodes ALOAD (25) and
        // operand 2 gives ((25-21)<<2)+26+2 = 44, ALOAD_2, and ASTORE with operand 1 gives
        // ((58-54)<<2)+59+1 = 76, ASTORE_1.
        if (operand < 4 && opcode != Const.RET) {
            // short forms xLOAD_n (from 26) and xSTORE_n
            int base = opcode < Const.ISTORE ? ((opcode - Const.ILOAD) << 2) + 26 : ((opcode - Const.ISTORE) << 2) + Const.ISTORE_0;
            code.putByte(base + operand);
        } else if (operand >= 256) {
            // WIDE prefix
            code.putByte(196).putByteShort(opcode, operand);
        } else {
            // Operands up to 255 fit one byte; from 256 the WIDE byte 196 precedes the opcode and
            // a two-byte operand.
            code.putByteByte(opcode, operand);
        }
    }

    @Override
    public void methodInsn(
            final int opcode,
            final String owner,
            final String name,
            final String desc) {
        boolean itf = opcode == Const.INVOKEINTERFACE;
        Symbol sym = this.owner.newMethod(owner, name, desc, itf);
        int paramSlots = sym.argumentsAndReturnSizes;
        if (itf) {
            // The count byte comes from the packed argument and return sizes, computed once and
            // cached on the symbol; >> 2 drops the low two bits, and the trailing 0 is the byte
            // the instruction format requires.
            if (paramSlots == 0) {
                paramSlots = Type.getArgumentsAndReturnSizes(desc);
                sym.argumentsAndReturnSizes = paramSlots;
            }
            code.putByteShort(Const.INVOKEINTERFACE, sym.index).putByteByte(paramSlots >> 2, 0);
        } else {
            code.putByteShort(opcode, sym.index);
        }
    }

    @Override
    public void end() {
    }

    @Override
    public void jumpInsn(final int opcode, final Label label) {
        // backward jump out of the 16-bit offset range
        if ((label.status & 2) != 0
                && label.position - this.code.length < Short.MIN_VALUE) {
            // A label with status bit 2 set lies behind; a distance below -32768 cannot fit the
            // two-byte offset, so the jump is refused.
            throw new UnsupportedOperationException();
        }
        // The opcode's own position, code.length - 1 after this byte, is passed to the label with
        // the buffer; opcode 200 asks for the four-byte form.
        this.code.putByte(opcode);
        // 200 is JSR_W
        label.put(this, this.code, this.code.length - 1, opcode == 200);
    }

    @Override
    public void ldcInsn(final Object cst) {
        Symbol sym = owner.newConst(cst);
        int index = sym.index;
        int type = sym.tag;
        // Long and double use LDC2_W; other constants need LDC_W once the pool index exceeds 255,
        // as LDC holds one byte.
        if (type == Symbol.CONSTANT_LONG_TAG
                || type == Symbol.CONSTANT_DOUBLE_TAG) {
            code.putByteShort(Const.LDC2_W, index);
        } else {
            if (index >= 256) {
                code.putByteShort(Const.LDC_W, index);
            } else {
                code.putByteByte(Const.LDC, index);
            }
        }
    }

    @Override
    public void writeFrames(final Label label) {
        label.resolve(this, this.code.length, this.code.data);
    }

    @Override
    public void setMaxs(int maxStack, int maxLocals) {
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
    }

    final int getSize() {
        int size;
        // Header is 8 bytes; Code adds 6 header bytes, 2+2 for max stack and locals, 4 for code
        // length, the code and 2+2 for the empty tables, so 26 + code.length. Exceptions adds 6 +
        // 2 + 2 per class.
        if (code.length > 0) {
            // Registering the name now puts it in the pool before the pool is written.
            owner.newUtf8("Code");
            size = 26 + code.length;
        } else {
            size = 8;
        }
        if (exceptionCount > 0) {
            owner.newUtf8("Exceptions");
            size += 8 + exceptionCount * 2;
        }
        return size;
    }

    final void put(final ByteVector out) {
        out.putShort(access & ~0x60000).putShort(nameIndex).putShort(
                descriptorIndex);
        int attributeCount = code.length > 0 ? 1 : 0;
        out.putShort(exceptionCount > 0 ? attributeCount + 1 : attributeCount);

        int size = code.length;
        if (size > 0) {
            // Attribute length excludes its 6-byte header: 2+2+4+code+2+2 = code.length + 12.
            size += 12;
            out.putShort(owner.newUtf8("Code")).putInt(size);
            out.putShort(maxStack).putShort(maxLocals);
            out.putInt(code.length).putByteArray(code.data, 0, code.length);

            out.putShort(0); // exception table
            out.putShort(0); // code attributes
        }
        if (exceptionCount > 0) {
            out.putShort(owner.newUtf8("Exceptions")).putInt(
                    2 * exceptionCount + 2);
            out.putShort(exceptionCount);
            for (int i = 0; i < exceptionCount; ++i) {
                out.putShort(exceptions[i]);
            }
        }
    }
}
