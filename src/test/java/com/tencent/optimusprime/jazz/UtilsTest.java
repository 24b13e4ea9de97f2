/*
 * Checks three helpers from the jazz and merge code. ASMTools.getLength is tested against the
 * code_length field that ASM writes for a one-method class. MergeAdapterOptimize.sort is tested
 * together with ASMTools.startWiths and compare on method descriptors. JarLoader is tested to show
 * that a saved jar keeps its non-class entries and still runs. Every jar is built by Jars.compile
 * from the sample sources.
 */
package com.tencent.optimusprime.jazz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.Jars;
import com.tencent.jazz.model.ClassMethodInfo;
import com.tencent.jazz.util.ASMTools;
import com.tencent.jazz.util.JarLoader;
import com.tencent.optimusprime.MethodInfo;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lengthIsTheCodeLengthAsmWrites() throws Exception {
        List<ClassNode> nodes = JarLoader.loadJar(Jars.compile(tmp.newFile("a.jar"), new File[]{Jars.SAMPLE}).getPath());
        // Class names come in internal form, with slashes.
        ClassNode util = nodes.stream().filter(cn -> cn.name.equals("sdk/MathUtil")).findFirst().get();
        // a class of the try/catch method alone, so that its Code attribute is the first one
        ClassNode one = new ClassNode();
        one.version = util.version;
        one.name = util.name;
        one.superName = util.superName;
        // parse is the only MathUtil method with a try/catch block.
        one.methods.add(util.methods.stream().filter(mn -> mn.name.equals("parse")).findFirst().get());
        int length = ASMTools.getLength(new ClassMethodInfo(one, one.methods.get(0)));

        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        one.accept(cw);
        // ClassReader.header is the offset of access_flags. Adding 8 bytes for access, this, super
        // and the interface count, 2 each for the field and method counts, 8 for the method's
        // access, name, descriptor and attribute count, 6 for the Code name index and length, and
        // 4 for max_stack and max_locals gives 30.
        ClassReader cr = new ClassReader(cw.toByteArray());
        // access, this, super, no interfaces, no fields, one method: its Code's code_length
        assertEquals(cr.readInt(cr.header + 30), length);
    }

    @Test
    public void sortPutsListsThatBeginOneAnotherNextToEachOther() {
        String[] descs = {"(Z)V", "(II)V", "()V", "(J)V", "(III)V", "(ILjava/lang/String;)V", "(IJ)V"};
        MethodInfo[] infos = new MethodInfo[descs.length];
        for (int i = 0; i < descs.length; i++) {
            // Only the descriptor differs between entries; the first argument is null.
            infos[i] = new MethodInfo(null, new MethodNode(0, "m", descs[i], null, null));
        }
        // Both bounds are inclusive, so the last index is length - 1.
        MergeAdapterOptimize.sort(infos, 0, infos.length - 1);
        String[] sorted = new String[infos.length];
        for (int i = 0; i < infos.length; i++) {
            sorted[i] = infos[i].methodNode.desc;
        }
        // descending: a list comes before the lists that begin it; boolean counts as int
        assertArrayEquals(new String[]{"(J)V", "(ILjava/lang/String;)V", "(IJ)V", "(III)V", "(II)V", "(Z)V", "()V"}, sorted);
        // infos[3] is (III)V and infos[5] is (Z)V; with boolean taken as int, (III) begins with
        // (I), so startWiths holds when the longer list comes first.
        assertTrue(ASMTools.startWiths(infos[3].methodNode, infos[5].methodNode));
        assertTrue(ASMTools.startWiths(infos[4].methodNode, infos[4].methodNode));
        // (Z) does not begin with (II), and (J) does not begin with (Z).
        assertFalse(ASMTools.startWiths(infos[5].methodNode, infos[4].methodNode));
        assertFalse(ASMTools.startWiths(infos[0].methodNode, infos[5].methodNode));
        // Since boolean counts as int, compare returns 0 for (Z)V against (I)V.
        assertEquals(0, ASMTools.compare(infos[5].methodNode, new MethodNode(0, "m", "(I)V", null, null)));
    }

    @Test
    public void savedJarKeepsItsEntriesAndRuns() throws Exception {
        File jar = Jars.compile(tmp.newFile("a.jar"), new File[]{Jars.SAMPLE}, "res/note.txt", "kept");
        String before = Jars.run(jar.getPath(), "app.App");
        // Loads all classes and writes them back over the same jar file.
        JarLoader.saveToJar(jar.getPath(), jar.getPath(), JarLoader.loadJar(jar.getPath()));
        assertEquals(before, Jars.run(jar.getPath(), "app.App"));
        assertTrue(before.startsWith("0\n5 16 15"));
        try (ZipFile zip = new ZipFile(jar)) {
            // The resource holds the four bytes of "kept", read into an 8-byte buffer.
            assertEquals(4, zip.getInputStream(zip.getEntry("res/note.txt")).read(new byte[8]));
        }
    }
}
