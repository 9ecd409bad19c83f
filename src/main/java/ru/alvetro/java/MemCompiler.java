/*
 * Compiles one Java source string with the platform's system compiler entirely in memory and
 * returns the class bytes keyed by slash-separated binary name, nested classes included. The
 * source goes in as a string-backed file object. A forwarding file manager sends every class
 * output to an in-memory ClassFile, collected in an insertion-ordered map that the anonymous
 * manager and the compile method share. After the task runs, empty outputs are dropped, and a
 * failed compile or one that wrote nothing throws IllegalArgumentException carrying javac's
 * diagnostic text.
 */
package ru.alvetro.java;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/** {@code javax.tools} в память: исходник в байты классов. */
final class MemCompiler {

    private MemCompiler() {
    }

    /** Имя класса (через '/') → байты (вложенные классы тоже). Бросает с диагностикой javac. */
    static Map<String, byte[]> compile(final String className, final String source)
            throws IOException {
        final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // ToolProvider returns null when the runtime has no compiler module, such as a plain JRE.
        if (javac == null) {
            throw new IllegalStateException("нет javac в JDK 11");
        }
        final Map<String, ClassFile> written = new LinkedHashMap<String, ClassFile>();
        final StandardJavaFileManager standard = javac.getStandardFileManager(null, null, null);
        final JavaFileManager manager =
                new ForwardingJavaFileManager<StandardJavaFileManager>(standard) {

                    @Override
                    public JavaFileObject getJavaFileForOutput(
                            final JavaFileManager.Location location,
                            final String binary,
                            final JavaFileObject.Kind kind,
                            final FileObject sibling) {
                        // For example, "p.Outer$Inner" becomes the key "p/Outer$Inner"; a repeated
                        // request for the same class reuses its buffer.
                        final String key = binary.replace('.', '/');
                        ClassFile cls = written.get(key);
                        if (cls == null) {
                            cls = new ClassFile(binary);
                            written.put(key, cls);
                        }
                        return cls;
                    }
                };
        final SourceFile sourceFile = new SourceFile(className, source);
        final ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
        final Boolean ok;
        try {
            // With no diagnostic listener, compiler messages are written to the diagnostics
            // buffer, and no options or annotation-processing classes are passed.
            ok = javac.getTask(
                    new OutputStreamWriter(diagnostics), manager, null, null, null,
                    Collections.singletonList(sourceFile)).call();
        } finally {
            // Closing the wrapper closes the standard manager and the archives it opened.
            manager.close();
        }

        final Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
        for (final Map.Entry<String, ClassFile> e : written.entrySet()) {
            final byte[] bytes = e.getValue().bytes();
            // Outputs that javac opened but never wrote stay empty and are left out.
            if (bytes.length > 0) {
                out.put(e.getKey(), bytes);
            }
        }
        if (ok == null || !ok.booleanValue() || out.isEmpty()) {
            throw new IllegalArgumentException(diagnostics.toString());
        }
        return out;
    }

    private static final class SourceFile extends SimpleJavaFileObject {

        private final String code;

        SourceFile(final String className, final String code) {
            super(URI.create("string:///" + className.replace('.', '/') + ".java"),
                    Kind.SOURCE);
            this.code = code;
        }

        @Override
        public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
            return this.code;
        }
    }

    private static final class ClassFile extends SimpleJavaFileObject {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        ClassFile(final String binary) {
            super(URI.create("bytes:///" + binary.replace('.', '/') + ".class"),
                    Kind.CLASS);
        }

        @Override
        public OutputStream openOutputStream() {
            // javac writes the class bytes straight into this buffer, which bytes() later copies
            // out.
            return this.out;
        }

        byte[] bytes() {
            return this.out.toByteArray();
        }
    }
}
