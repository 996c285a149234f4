// Stand-in for the Arduino that samples the remote control's receiver: it is not the real
// firmware. It answers SequenceDecoder's request on standard input with the tick counts of the
// level changes of a signal read from a file, on standard output (stubs/arduino.sh ties both to a
// serial line).
//
//   java stubs/Arduino.java SIGNAL [LOW|HIGH]
//
// SIGNAL holds one message's durations in microseconds: mark, gap, mark, gap, ..., the last gap
// being the pause before the message repeats. LOW/HIGH is the level of a mark on the input pin.

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Arduino {

  public static void main(String[] args) throws IOException {
    String[] fields = Files.readString(Path.of(args[0])).trim().split("\\s+");
    long[] durations = new long[fields.length];
    for (int k = 0; k < fields.length; k++) {
      durations[k] = Long.parseLong(fields[k]);
    }
    // Input type as the program sends it: 0 = active LOW, 1 = active HIGH
    int mark_level = (args.length > 1 && args[1].equalsIgnoreCase("HIGH")) ? 1 : 0;

    InputStream in = System.in;
    OutputStream out = new BufferedOutputStream(System.out);
    long tick = (System.nanoTime() / 1000) & 0xffffffffL;
    int marker = 0;
    int b;
    while ((b = in.read()) != -1) {
      // The request starts with three 0xff bytes
      marker = (b == 0xff) ? marker + 1 : 0;
      if (marker < 3) {
        continue;
      }
      marker = 0;
      int count = in.read() | (in.read() << 8);
      int input_type = in.read();
      if (input_type < 0) {
        break;
      }
      // With the wrong input type the first active level seen is the start of a gap
      int position = (input_type == mark_level) ? 0 : 1;
      for (int k = 0; k < count; k++) {
        for (int shift = 0; shift < 32; shift += 8) {
          out.write((int) (tick >> shift) & 0xff);
        }
        tick = (tick + durations[position]) & 0xffffffffL;
        position = (position + 1) % durations.length;
      }
      out.flush();
    }
  }
}
