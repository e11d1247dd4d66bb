/*
 * Feeds edited copies of the two-room input to SimpleParser from an in-memory stream and checks
 * how faults surface. A malformed number throws NumberFormatException and leaves the parser
 * pointing at the offending line. An unknown behavior keyword is named somewhere in the
 * exception's cause chain.
 */
package inferno.parse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.TestInputs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Faults in the input are reported with the line read last, as inferno.test.Prob reports them. */
class SimpleParserTest {

    @TempDir
    Path dir;

    private SimpleParser parser(String text) {
        // The text is passed as UTF-8 bytes, together with the temp folder and the name model.txt.
        return new SimpleParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), dir.toFile(), "model.txt");
    }

    @Test
    void aFaultyLineIsTheLastLineRead() throws Exception {
        // Replacing one vertex coordinate with a word makes number parsing fail at exactly that
        // line.
        String text = TestInputs.twoRooms().replace("3: 10 6 0", "3: 10 six 0");
        List<String> lines = Arrays.asList(text.split("\n"));
        SimpleParser p = parser(text);
        assertThrows(NumberFormatException.class, p::run);
        // getLastLineN counts from 1 while indexOf counts from 0, hence the + 1.
        assertEquals(lines.indexOf("3: 10 six 0") + 1, p.getLastLineN());
        assertEquals("3: 10 six 0", p.getLastLine());
    }

    /** Behaviors are read after the whole file: the fault names the unknown keyword. */
    @Test
    void anUnknownGoalIsNamed() throws Exception {
        SimpleParser p = parser(TestInputs.twoRooms().replace("goto exit 3", "wait 2; jump 3"));
        Exception e = assertThrows(Exception.class, p::run);
        String msg = "";
        // The message can sit on a wrapped cause, so the loop joins the messages of the whole
        // chain.
        for (Throwable t = e; t != null; t = t.getCause())
            msg += t.getMessage() + "\n";
        assertTrue(msg.contains("Unknown goal: jump"), msg);
    }
}
