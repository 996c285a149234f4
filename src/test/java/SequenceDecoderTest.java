/*
 * Drives a running SequenceDecoder sketch end to end over real serial lines. startArduinos
 * launches one line process per port before any test runs, and each test calls start() with the
 * ports it wants. press(), click() and read() then post input and block until the sketch's own
 * thread has handled it, either by waiting for frameCount to advance or for reading_data to clear.
 * Assertions read the sketch's fields, its log_lines buffer, the captured System.out, or files
 * written under the temporary sketch path. stop() runs after each test and disposes the window and
 * restores System.out, so every test starts from a fresh sketch and an empty console.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// The jobs, each in a real sketch window, reading from the Arduino stand-in of stubs/ on serial
// lines linked in target/. Keys and clicks are posted as the window posts them, so that the
// sketch's own thread handles them between two frames.
public class SequenceDecoderTest {

  /**
   * Absolute paths resolved against the working directory; NEC_HIGH replays the same NEC file but
   * with marks at the HIGH level, so the sketch's default input type does not match it.
   */
  static final String NEC = port("NEC"), RC5 = port("RC5"), NEC_HIGH = port("HIGH"), SILENT = port("SILENT");
  /**
   * Final log line expected for the NEC signal under default settings; the R groups read byte 2 as
   * the complement of byte 1 and byte 4 as the complement of byte 3.
   */
  static final String NEC_DATA = "Data:  00010000 11101111 01011010 10100101  :  016 239 090 165    R: 1 -1 3 -3 ";
  static Process[] lines;

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Collects everything the sketch prints once start() has redirected System.out; stdout holds the
   * original stream so stop() can restore it.
   */
  ByteArrayOutputStream console = new ByteArrayOutputStream();
  PrintStream stdout = System.out;
  SequenceDecoder sketch;

  static String port(String name) {
    return new File("target/tty" + name).getAbsolutePath();
  }

  /**
   * Deleting a stale link first makes the existence wait below see only the link this process
   * creates; PORT tells the started command where to place it, and the call fails after 20 seconds
   * if no link appears.
   */
  static Process line(String port, String... command) throws Exception {
    Files.deleteIfExists(Path.of(port));
    ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT);
    builder.environment().put("PORT", port);
    Process line = builder.start();
    waitUntil(() -> new File(port).exists());
    return line;
  }

  @BeforeClass
  public static void startArduinos() throws Exception {
    // SILENT is a socat pseudo-terminal pair with nothing writing to the other end, so a read on
    // it receives no data.
    lines = new Process[] {
      line(NEC, "stubs/arduino.sh", "stubs/nec.txt"),
      line(RC5, "stubs/arduino.sh", "stubs/rc5.txt"),
      line(NEC_HIGH, "stubs/arduino.sh", "stubs/nec.txt", "HIGH"),
      line(SILENT, "socat", "PTY,link=" + SILENT + ",raw,echo=0", "PTY,raw,echo=0") };
  }

  @AfterClass
  public static void stopArduinos() {
    for (Process line : lines) {
      line.destroy();
    }
  }

  /**
   * Polls every 10 ms, and the assertion fails the test once 20 seconds have passed; an interrupt
   * is rethrown unchecked because BooleanSupplier callers declare no exceptions.
   */
  static void waitUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  // Open the window as main() does, with the given ports, or those that Serial.list() finds
  void start(String... ports) {
    // Redirected before the sketch exists so that setup's port listing is captured; autoflush
    // makes the text visible to assertions at once.
    System.setOut(new PrintStream(console, true));
    sketch = new SequenceDecoder();
    // A varargs call with no arguments passes an empty array, which means no ports at all, so the
    // default list is requested by passing null explicitly.
    if (ports != null) {
      sketch.portNames = ports;
    }
    // With the sketch path set to the temporary folder, device.txt and log.txt are written there;
    // the two frames ensure setup and at least one draw() have run.
    PApplet.runSketch(new String[] {"--sketch-path=" + folder.getRoot(), "SequenceDecoder"}, sketch);
    frames(2);
  }

  // Close the window without exit(), which would end the JVM
  @After
  public void stop() {
    if (sketch != null) {
      // Both the sketch and its frame are disposed so the window closes while the JVM keeps
      // running the remaining tests.
      sketch.dispose();
      sketch.frame.dispose();
    }
    System.setOut(stdout);
  }

  /**
   * Waits relative to the current frame: with frameCount at 10 and count 2, it returns once
   * frameCount reaches 12.
   */
  void frames(int count) {
    int first = sketch.frameCount;
    waitUntil(() -> sketch.frameCount >= first + count);
  }

  void press(char key) {
    // The key char goes with its upper-case key code, so 'r' is posted with code 'R'; two frames
    // later the handler has run on the sketch thread.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, Character.toUpperCase(key)));
    frames(2);
  }

  void mouse(int action, int x, int y, int button) {
    sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, button, 1));
    frames(2);
  }

  void click(int x, int y, int button) {
    // Moving first puts mouseX and mouseY on the target before the press is handled; no release is
    // ever posted.
    mouse(MouseEvent.MOVE, x, y, 0);
    mouse(MouseEvent.PRESS, x, y, button);
  }

  // Press R and wait until draw() has read, found the sequence and decoded it
  void read() {
    press('r');
    waitUntil(() -> !sketch.reading_data);
  }

  String log() {
    // Only the first current_log_line entries are filled, so copying stops there before the lines
    // are joined.
    return String.join("\n", Arrays.copyOf(sketch.log_lines, sketch.current_log_line));
  }

  @Test
  public void startListsThePortsAndAsksForARead() {
    // The cast passes null as the array itself rather than as a single null element.
    start((String[]) null);
    int ports = Serial.list().length;
    assertTrue(console.toString().contains("Number of ports: " + ports));
    assertEquals(ports > 0 ? 0 : -1, sketch.selected_port);
    assertEquals(1250, sketch.width);
    assertEquals(700, sketch.height);
    assertTrue(sketch.frame.isVisible());
    // "Press R to read data" is written in red above the graphs
    waitUntil(() -> {
      // Looks along row 55 between x 500 and 749 for a pixel whose red exceeds green by more than
      // 100; the outer wait allows for the text being drawn in a later frame.
      for (int x = 500; x < 750; x++) {
        int pixel = sketch.get(x, 55);
        if (sketch.red(pixel) - sketch.green(pixel) > 100) {
          return true;
        }
      }
      return false;
    });
  }

  @Test
  public void readFindsTheRepeatingSequenceAndDecodesPulseWidth() throws Exception {
    start(NEC);
    read();
    int[] message = Arrays.stream(Files.readString(Path.of("stubs/nec.txt")).trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
    assertEquals(300, sketch.performed_readings);
    // The message has 68 durations and 300 readings give 299 intervals; even intervals are marks
    // stored positive and odd ones are gaps stored negative.
    for (int k = 0; k < 299; k++) {
      assertEquals("interval " + k, k % 2 == 0 ? message[k % 68] : -message[k % 68], sketch.intervals[k]);
    }
    assertTrue(log(), log().contains("Repeating sequence found.\nAssuming sequence: 0-67  Duration: 67980 micros"));
    assertEquals(SequenceDecoder.ENCODING_PULSE_POSITION, sketch.encoding_type);
    // Intervals 0 and 1 form the header and 66 and 67 the ending, so the 32 data bits fill
    // intervals 2 through 65.
    assertEquals(2, sketch.begin_bits_pos);
    assertEquals(65, sketch.end_bits_pos);
    assertTrue(log(), log().endsWith("bytes 1 2 have complementary bit values\nbytes 3 4 have complementary bit values\n" + NEC_DATA));
  }

  @Test
  public void readDecodesManchester() {
    start(RC5);
    // Preset to pulse position to show that the read switches to Manchester on its own.
    sketch.encoding_type = SequenceDecoder.ENCODING_PULSE_POSITION;
    read();
    assertEquals(SequenceDecoder.ENCODING_MANCHESTER, sketch.encoding_type);
    assertTrue(log(), log().contains("Assuming sequence: 0-19"));
    assertTrue(log(), log().endsWith("Bits found: 14   The number of bits does not seem to be a multiple of 8\n"
        + "11001011 010011 : 203 076 \nData:  11001011 010011  :  203 076 "));
  }

  @Test
  public void readWithTheWrongInputTypeSaysTheBreakIsHigh() {
    start(NEC_HIGH);
    read();
    assertTrue(log(), log().startsWith("Break seems to have a HIGH value, usually is LOW... Try changing input type to active HIGH"));
    // With the wrong input type the break arrives as a mark, so the interval at the sequence end
    // is positive.
    assertTrue(sketch.intervals[sketch.end_sequence_pos] > 0);
  }

  @Test
  public void readErrorsAreLogged() {
    // With an empty port list the read fails at once, logs a single line and records no readings.
    start(new String[0]);
    read();
    assertEquals("Error communicating with COM port.", log());
    assertEquals(0, sketch.performed_readings);

    // Switching the port list in place lets the same window try the silent line.
    sketch.portNames = new String[] {SILENT};
    sketch.selected_port = 0;
    read();
    assertTrue(log(), log().startsWith("Timeout occured, not enough data received... 0 values read."));
    assertFalse(sketch.found_sequence);
  }

  @Test
  public void analyseDecodesTheSequenceWithTheSelectedEncodingOnly() {
    start(NEC);
    press('a');
    assertTrue(console.toString().contains("Read a sequence before processing!"));
    read();
    // 'e' moves the encoding on from the pulse-position type that read() detected to Manchester,
    // which the NEC timings do not fit.
    press('e');
    press('a');
    assertEquals("Processing only the selected sequence, assuming Manchester encoding\n"
        + "The timings on the marks don't seem to match a manchester encoding...", log());
  }

  @Test
  public void generateCodeWritesTheDeviceFile() throws Exception {
    start(NEC);
    // Before any read, 'g' only prints to the console, turns on no logging and writes no file.
    press('g');
    assertTrue(console.toString().contains("Decode a sequence before generating code!"));
    assertFalse(sketch.logging_data);
    assertFalse(new File(folder.getRoot(), "device.txt").exists());
    read();
    press('g');
    String code = Files.readString(folder.getRoot().toPath().resolve("device.txt"));
    // The captured suffix must repeat in every array name. The codes index mark_duration starting
    // from 1, and a negative value marks a gap, so start {4, -3} is a 9000 mark followed by a 4500
    // gap.
    assertTrue(code, code.matches("(?s).*unsigned long mark_duration_(\\d+)\\[5\\]  = \\{560, 1690, 4500, 9000, 40000\\};\n.*"
        + "int message_code_start_\\1\\[2\\]       = \\{4, -3\\};\n"
        + "int message_code_one_\\1\\[2\\]         = \\{1, -2\\};\n"
        + "int message_code_zero_\\1\\[2\\]        = \\{1, -1\\};\n"
        + "int message_code_end_\\1\\[2\\]         = \\{1, -5\\};\n.*"
        + "5, 2, 2, 2, 30, ENCODING_PULSE_WIDTH, INPUT_ACTIVE_LOW, 32 \\);\n\n"
        + "byte my_device_new_button\\[4\\] = \\{ 16, 239, 90, 165 \\};\n"));
    assertTrue(log().endsWith("byte my_device_new_button[4] = { 16, 239, 90, 165 };"));
  }

  @Test
  public void logDataWritesEachDataLine() throws Exception {
    start(NEC);
    // 'l' toggles logging, so the second press closes log.txt holding exactly the one data line
    // from the read.
    press('l');
    assertTrue(sketch.logging_data);
    read();
    press('l');
    assertFalse(sketch.logging_data);
    assertEquals(NEC_DATA + "\n", Files.readString(folder.getRoot().toPath().resolve("log.txt")));
  }

  @Test
  public void saveKeepsTheSequenceForTheThirdGraph() {
    start(NEC);
    read();
    press('s');
    assertTrue(sketch.readings_saved);
    assertEquals(0, sketch.saved_begin_sequence_pos);
    assertEquals(67, sketch.saved_end_sequence_pos);
    assertArrayEquals(Arrays.copyOf(sketch.readings, 300), Arrays.copyOf(sketch.saved_readings, 300));
    // The mouse over the third graph finds the interval in the saved readings
    mouse(MouseEvent.MOVE, x(sketch.saved_readings[2] + 280, sketch.saved_readings[0], sketch.saved_readings[67]), 210, 0);
    assertEquals(2, sketch.current_mouse_interval);
  }

  @Test
  public void settingsChangeByKeyWithinTheirBounds() {
    start(NEC, RC5);
    press('e');
    assertEquals(SequenceDecoder.ENCODING_PULSE_POSITION, sketch.encoding_type);
    press('i');
    assertEquals(SequenceDecoder.INPUT_ACTIVE_HIGH, sketch.input_type);
    // Each '+' adds 2, taking the default 300 to 302, and the next lines show that the count stops
    // at MAX_READINGS and MIN_READINGS.
    press('+');
    assertEquals(302, sketch.number_of_readings);
    sketch.number_of_readings = SequenceDecoder.MAX_READINGS;
    press('+');
    assertEquals(SequenceDecoder.MAX_READINGS, sketch.number_of_readings);
    sketch.number_of_readings = SequenceDecoder.MIN_READINGS;
    press('-');
    assertEquals(SequenceDecoder.MIN_READINGS, sketch.number_of_readings);
    // 't' raises the tolerance from 30 to 31; at MAX_TOLERANCE, 'T' gives MIN_TOLERANCE.
    press('t');
    assertEquals(31, sketch.error_tolerance);
    sketch.error_tolerance = SequenceDecoder.MAX_TOLERANCE;
    press('T');
    assertEquals(SequenceDecoder.MIN_TOLERANCE, sketch.error_tolerance);
    // Two ports are configured, so 'p' goes from 0 to 1 and then back to 0.
    press('p');
    assertEquals(1, sketch.selected_port);
    press('p');
    assertEquals(0, sketch.selected_port);
  }

  @Test
  public void settingsChangeByClickOnTheBarWithinTheirBounds() {
    start(NEC, RC5);
    // Each setting occupies its own x range on the bar at y 685.
    click(180, 685, PApplet.LEFT);
    assertEquals(SequenceDecoder.ENCODING_PULSE_POSITION, sketch.encoding_type);
    click(460, 685, PApplet.LEFT);
    assertEquals(SequenceDecoder.INPUT_ACTIVE_HIGH, sketch.input_type);
    // A right click adds 10 readings; a left click at MIN_READINGS + 10 leaves the count as it is.
    click(700, 685, PApplet.RIGHT);
    assertEquals(310, sketch.number_of_readings);
    sketch.number_of_readings = SequenceDecoder.MIN_READINGS + 10;
    click(700, 685, PApplet.LEFT);
    assertEquals(SequenceDecoder.MIN_READINGS + 10, sketch.number_of_readings);
    // A left click lowers the tolerance from 30 to 29, while a right click at MAX_TOLERANCE keeps
    // it there.
    click(900, 685, PApplet.LEFT);
    assertEquals(29, sketch.error_tolerance);
    sketch.error_tolerance = SequenceDecoder.MAX_TOLERANCE;
    click(900, 685, PApplet.RIGHT);
    assertEquals(SequenceDecoder.MAX_TOLERANCE, sketch.error_tolerance);
    click(1120, 685, PApplet.LEFT);
    assertEquals(1, sketch.selected_port);
  }

  @Test
  public void clicksOnTheGraphsSelectTheSequenceAndBitsThatAnalyseDecodes() {
    start(NEC);
    read();
    long[] readings = sketch.readings;
    // The end is set one interval before the clicked one: the first interval sets none
    click(x(readings[0] + 4500, readings[0], readings[298]), 40, PApplet.RIGHT);
    assertEquals(67, sketch.end_sequence_pos);
    // Graph 1 spans readings 0 to 298: select the second message, from reading 68 to 135
    click(x(readings[68] + 4500, readings[0], readings[298]), 40, PApplet.LEFT);
    assertEquals(68, sketch.current_mouse_interval);
    // After the left click on 68, a right click on interval 136 sets the begin to 68 and the end
    // to 135, one before the clicked interval.
    click(x(readings[136] + 4500, readings[0], readings[298]), 40, PApplet.RIGHT);
    assertEquals(68, sketch.begin_sequence_pos);
    assertEquals(135, sketch.end_sequence_pos);
    // Graph 2 spans the selected sequence
    click(x(readings[70] + 280, readings[68], readings[135]), 130, PApplet.LEFT);
    assertEquals(70, sketch.begin_bits_pos);
    click(x(readings[134] + 280, readings[68], readings[135]), 130, PApplet.RIGHT);
    assertEquals(133, sketch.end_bits_pos);
    press('a');
    assertTrue(log(), log().contains("HIGH:09000   LOW:04500   COUNT:01   pos:68"));
    assertTrue(log(), log().endsWith(NEC_DATA));
  }

  /**
   * Linear map from [first, last] to pixels 30 through 1220, truncated; a time halfway between the
   * two bounds gives 625.
   */
  static int x(long time, long first, long last) {
    return (int) PApplet.map(time, first, last, 30, 1220);
  }
}
