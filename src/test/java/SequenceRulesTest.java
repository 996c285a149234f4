/*
 * Checks the decoding rules without a window or a serial line. decode() fills a fresh
 * SequenceDecoder's intervals and readings as a read would, then runs findSequence and, only when
 * it succeeds, decodeSequence(true), and returns the log lines. Each test then asserts on that
 * log, on the decoder's fields, or on the device.txt written by printLibraryHeader, and similar()
 * is tested on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The rules the jobs rest on, through the steps that draw() takes after a read, on the intervals
// that readArduinoData() computes for a message repeated along 300 readings.
public class SequenceRulesTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  SequenceDecoder decoder = new SequenceDecoder();

  // Header 2400 600, a one 1200 400, a zero 400 1200, ending 400 20000
  static int[] signal(String bits) {
    // For example, "10" yields 2400 600 1200 400 400 1200 400 20000, eight durations.
    String message = "2400 600" + bits.chars().mapToObj(bit -> bit == '1' ? " 1200 400" : " 400 1200").collect(Collectors.joining()) + " 400 20000";
    return Arrays.stream(message.split(" ")).mapToInt(Integer::parseInt).toArray();
  }

  // A new decoder, as after the program's start, reads the message
  String decode(int[] message, int offset) {
    // Replacing the field means that the decoder a test inspects afterwards is the one that
    // decoded the message.
    decoder = new SequenceDecoder();
    for (int k = 0; k < 299; k++) {
      // The offset rotates where the message starts: an offset of 2 begins on the first bit's
      // mark, so the header appears later in the readings.
      int duration = message[(k + offset) % message.length];
      decoder.intervals[k] = k % 2 == 0 ? duration : -duration;
      decoder.readings[k + 1] = decoder.readings[k] + duration;
    }
    decoder.performed_readings = 300;
    decoder.found_sequence = decoder.findSequence();
    if (decoder.found_sequence) {
      decoder.decodeSequence(true);
    }
    return String.join("\n", Arrays.copyOf(decoder.log_lines, decoder.current_log_line));
  }

  @Test
  public void bitsFollowedByTheirComplementAreKeptOnceInBitsBytesAndCode() throws Exception {
    // Each pair of a bit and its complement keeps the first bit, so 12 bits remain: 10110010 is
    // 178, and 1101 padded with zeros is 11010000, which is 208.
    String log = decode(signal("100110100101100110100110"), 0);
    assertTrue(log, log.contains("Redundancy found at BIT level\nEach bit is sent, followed by the opposite bit\n"));
    assertTrue(log, log.endsWith("Data:  10110010 1101  :  178 208 "));

    // Pointing sketchPath at the temporary folder sends device.txt there.
    decoder.sketchPath = folder.getRoot().getPath();
    decoder.printLibraryHeader();
    String code = Files.readString(folder.getRoot().toPath().resolve("device.txt"));
    assertTrue(code, code.matches("(?s).*int message_code_one_\\d+\\[4\\]         = \\{3, -1, 1, -3\\};\n"
        + "int message_code_zero_\\d+\\[4\\]        = \\{1, -3, 3, -1\\};\n.*"
        + "5, 2, 4, 2, 30, ENCODING_PULSE_WIDTH, INPUT_ACTIVE_LOW, 12 \\);\n\n"
        + "byte my_device_new_button\\[2\\] = \\{ 178, 208 \\};\n"));
  }

  @Test
  public void bitsAreTakenAsSentTwiceOnlyWhenEveryPairMatches() {
    // The pairs 11 00 11 11 00 00 11 00 collapse to 10110010, which is 178, and a one then spans 4
    // intervals.
    String log = decode(signal("1100111100001100"), 0);
    assertTrue(log, log.contains("Each bit is being sent twice in a row"));
    assertTrue(log, log.endsWith("Data:  10110010  :  178 "));
    assertEquals(4, decoder.sequence_marks_one_length);

    // The final pair 01 breaks the rule, so all 16 bits are kept: 207 and 13.
    log = decode(signal("1100111100001101"), 0);
    assertFalse(log, log.contains("BIT level"));
    assertTrue(log, log.endsWith("Data:  11001111 00001101  :  207 013 "));
  }

  @Test
  public void onlyTheBitsOfTheLongestRunAreCounted() {
    int[] bits = signal("1110111100010000");
    // A second header and one more bit before the ending, outside the run of bits
    int[] message = IntStream.concat(IntStream.of(bits).limit(bits.length - 2), IntStream.of(2400, 600, 1200, 400, 400, 20000)).toArray();
    String log = decode(message, 0);
    assertTrue(log, log.contains("Bits found: 16   Bytes found: 2\n"));
    assertTrue(log, log.endsWith("Data:  11101111 00010000  :  239 016    R: 1 -1 "));
  }

  @Test
  public void bytesWithEqualOrComplementaryValuesAreGrouped() {
    // The bytes are 165, 165, 90 and 18: byte 2 equals byte 1 and byte 3 is its complement.
    String log = decode(signal("10100101101001010101101000010010"), 0);
    assertTrue(log, log.endsWith("Redundancy found at BYTE level\nbytes 1 2 have the same values\n"
        + "bytes 1 3 have complementary bit values\nData:  10100101 10100101 01011010 00010010  :  165 165 090 018    R: 1 1 -1 4 "));
  }

  @Test
  public void theRepeatIsLookedForAfterTheSequenceWhenNoneFitsBefore() {
    // The 16-bit message has 36 intervals, and offset 2 puts its header at interval 34, so the
    // sequence runs from 34 to 69.
    String log = decode(signal("0001000011101111"), 2);
    assertTrue(log, log.contains("Repeating sequence found.\nAssuming sequence: 34-69"));

    // A hundred zero bits make 204 intervals, more than two copies can fit into 299, so the whole
    // read, 0 to 203, is assumed.
    log = decode(signal("0".repeat(100)), 0);
    assertTrue(log, log.contains("Repeating sequence not found... Either the sequence is too long or it does not repeat!\n"
        + "Assuming sequence: 0-203"));
  }

  @Test
  public void similarValuesAreWithinTheToleranceOfTheFirst() {
    // The tolerance is a percentage of the first value's magnitude: 35 is within 30% of 135 but
    // not of 100, and raising the tolerance to 40 accepts it; zero never matches, and the sign is
    // ignored.
    assertTrue(decoder.similar(135, 100));
    assertFalse(decoder.similar(100, 135));
    assertTrue(decoder.similar(-100, 100));
    assertFalse(decoder.similar(0, 0));
    decoder.error_tolerance = 40;
    assertTrue(decoder.similar(100, 135));
  }
}
