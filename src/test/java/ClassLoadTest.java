import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/*
 * Every class of the game loads, is rewritten by the host's MIDlet class loader (ASM) and
 * links (the JVM verifies it), as when the host starts the game. Static initializers do not run.
 */
public class ClassLoadTest {

    @Test
    public void everyGameClassLoadsThroughTheMidletClassLoader() throws Exception {
        GameHost host = new GameHost();
        Path classes = GameHost.targetDir().resolve("classes");
        List<String> names;
        // try-with-resources closes the directory stream that Files.walk opens.
        try (Stream<Path> files = Files.walk(classes)) {
            names = files.filter(p -> p.toString().endsWith(".class"))
                    .map(p -> classes.relativize(p).toString().replace(".class", "").replace('/', '.'))
                    .sorted().collect(Collectors.toList());
        }
        // An empty list would let the loop pass without loading anything.
        assertFalse("no classes under " + classes, names.isEmpty());

        ClassLoader loader = GameHost.newMidletClassLoader();
        for (String name : names) {
            Class<?> c;
            try {
                // initialize is false, so static initializers do not run.
                c = Class.forName(name, false, loader);
                // reflection links the class, so the verifier checks the rewritten bytecode
                c.getDeclaredFields();
                c.getDeclaredMethods();
                c.getDeclaredConstructors();
            } catch (Throwable e) {
                // Throwable is caught because verify and linkage failures are Errors, not
                // Exceptions.
                throw new AssertionError(name + " cannot be loaded by the host: " + e, e);
            }
            // A class found by a parent loader would skip the rewriting.
            assertSame(name + " was not loaded by the MIDlet class loader", loader, c.getClassLoader());
        }
        host.assertNoErrors();
    }
}
