package com.tencent.jazz.util;

import com.tencent.optimusprime.MClassNode;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/**
 * Reads the classes of a jar into ASM trees and writes them back with the jar's other entries.
 */
public class JarLoader {

    public static List<ClassNode> loadJar(String jar) throws IOException {
        List<ClassNode> nodes = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : readEntries(jar).entrySet()) {
            if (entry.getKey().endsWith(".class")) {
                ClassNode node = new MClassNode();
                // Frames are computed again on writing; a copied frame would not fit a merged method.
                new ClassReader(entry.getValue()).accept(node, ClassReader.SKIP_FRAMES);
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Writes out with every entry of in, the class entries taken from nodes. in and out may be
     * the same file: in is read whole before out is written.
     */
    public static void saveToJar(String in, String out, List<ClassNode> nodes) throws IOException {
        Map<String, byte[]> entries = readEntries(in);
        final Map<String, ClassNode> byName = new HashMap<>();
        for (ClassNode node : nodes) {
            byName.put(node.name, node);
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                String name = entry.getKey();
                byte[] bytes = entry.getValue();
                ClassNode node = name.endsWith(".class") ? byName.get(name.substring(0, name.length() - 6)) : null;
                if (node != null) {
                    // Before Java 6 a class has no frames, and its code may hold JSR, which
                    // COMPUTE_FRAMES rejects; merged code never goes there (checkClassVersion).
                    ClassWriter cw = new JarClassWriter(byName, (node.version & 0xFFFF) < Opcodes.V1_6
                            ? ClassWriter.COMPUTE_MAXS : ClassWriter.COMPUTE_FRAMES);
                    node.accept(cw);
                    bytes = cw.toByteArray();
                }
                zos.putNextEntry(new ZipEntry(name));
                zos.write(bytes);
                zos.closeEntry();
            }
        }
    }

    private static Map<String, byte[]> readEntries(String jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    entries.put(entry.getName(), new byte[0]);
                    continue;
                }
                try (InputStream is = zip.getInputStream(entry)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) > 0; ) {
                        bos.write(buf, 0, n);
                    }
                    entries.put(entry.getName(), bos.toByteArray());
                }
            }
        }
        return entries;
    }

    /**
     * Computes frames, resolving the jar's own classes from their nodes, JDK classes through the
     * class loader, and any other class as a direct subclass of Object.
     */
    private static class JarClassWriter extends ClassWriter {
        private final Map<String, ClassNode> mNodes;

        JarClassWriter(Map<String, ClassNode> nodes, int flags) {
            super(flags);
            mNodes = nodes;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            List<String> supers = superChain(type1);
            for (String name : superChain(type2)) {
                if (supers.contains(name)) {
                    return name;
                }
            }
            return "java/lang/Object";
        }

        /**
         * name, its superclasses, then Object; an interface is taken as a subclass of Object.
         */
        private List<String> superChain(String name) {
            List<String> chain = new ArrayList<>();
            while (name != null && !name.equals("java/lang/Object")) {
                chain.add(name);
                name = superName(name);
            }
            chain.add("java/lang/Object");
            return chain;
        }

        private String superName(String name) {
            ClassNode node = mNodes.get(name);
            if (node != null) {
                return (node.access & Opcodes.ACC_INTERFACE) != 0 ? null : node.superName;
            }
            try {
                Class<?> superClass = Class.forName(name.replace('/', '.'), false, getClass().getClassLoader()).getSuperclass();
                return superClass == null ? null : superClass.getName().replace('.', '/');
            } catch (ClassNotFoundException | LinkageError e) {
                return null;
            }
        }
    }
}
