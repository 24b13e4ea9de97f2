/*
 * Measures the bytecode size of one method by replaying the ClassNode through this visitor during
 * construction and writing only the method matching the MethodNode's name and descriptor with a
 * MethodWriter subclass. Sitting in this package gives access to MethodWriter's package-private
 * constructor and ByteVector.length.
 */
package org.objectweb.asm;

import com.tencent.jazz.util.Log;
import com.tencent.retchet.util.ASMUtils;

import java.lang.reflect.Field;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class LengthClassVisitor extends ClassVisitor implements Opcodes{
	public class LengthMethodVisitor extends MethodWriter{

		LengthMethodVisitor(ClassWriter cw, int access, String name,
				String desc, String signature, String[] exceptions,
				boolean computeMaxs, boolean computeFrames) {
			super(cw, access, name, desc, signature, exceptions, computeMaxs,
					computeFrames);
		}
		public void visitEnd(){
			super.visitEnd();
			try {
				// the written bytecode size is taken from MethodWriter's private code buffer
				Field field = MethodWriter.class.getDeclaredField("code");
				field.setAccessible(true);
				ByteVector bv = (ByteVector)field.get(this);
				len = bv.length;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	private ClassNode cn;
	private MethodNode mn;
	private int len = -1;
	private ClassWriter cw = new ClassWriter(0);
	public LengthClassVisitor(ClassNode cn, MethodNode mn) {
		super(ASM5);
		this.cn = cn;
		this.mn = mn;
		// The replay runs here, so len is final once construction returns.
		cn.accept(this);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		// After one match, every later method is skipped.
		if (len != -1) return null;
		if (name.equals(mn.name) && desc.equals(mn.desc)){
			return new LengthMethodVisitor(cw, access, name, desc,
			signature, exceptions, true, false);
		}
		return null;
	}

	public int getLength() throws Exception {
		// A negative result means no method matched; it is logged, then still returned.
		if (len < 0){
			Log.o(len + ": " + ASMUtils.toString(cn, mn));
		}
		return len;
	}
}
