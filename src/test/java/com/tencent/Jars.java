package com.tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Test jars: compiled from Java sources with --release 8, and run in a JVM of their own.
 */
public class Jars {
    /**
     * The sample sources of the README's example: an SDK (package sdk) and an app using it.
     */
    public static final File SAMPLE = new File("src/test/resources/sample");

    /**
     * Compiles the sources below each directory and those given as "path/Name.java", text pairs
     * into jar; other pairs are put into the jar as files.
     */
    public static File compile(File jar, File[] dirs, String... namesAndTexts) throws Exception {
        Path tmp = Files.createTempDirectory("src");
        Path out = Files.createTempDirectory("classes");
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-d", out.toString()));
        for (File dir : dirs) {
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                args.addAll(files.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
            }
        }
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            // a source is compiled, any other file goes into the jar as it is
            boolean source = namesAndTexts[i].endsWith(".java");
            Path file = (source ? tmp : out).resolve(namesAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, namesAndTexts[i + 1].getBytes("UTF-8"));
            if (source) {
                args.add(file.toString());
            }
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compile failed");
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(out)) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                zos.putNextEntry(new ZipEntry(out.relativize(p).toString().replace(File.separatorChar, '/')));
                zos.write(Files.readAllBytes(p));
            }
        }
        return jar;
    }

    public static Class<?> load(File jar, String name) throws Exception {
        return new URLClassLoader(new URL[]{jar.toURI().toURL()}, null).loadClass(name);
    }

    /**
     * Runs mainClass with args in a new JVM on classpath; returns the exit code, then the output.
     */
    public static String run(String classpath, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(classpath);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream is = process.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
        }
        return process.waitFor() + "\n" + bos.toString("UTF-8");
    }
}
