import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PFont;
import processing.serial.Serial;

public class SequenceDecoder extends PApplet {

  //- - - - - - - - - - - - - - - - - CONFIGURATION CONSTANTS - - - - - - - - - - - - - - - - 

  // Limits for the number of time measurements requested from the arduino.
  //  * Up to 400 time measurements can be kept.
  //  * Each measurement is received as 4 bytes.
  static int MAX_READINGS = 400;
  static int MIN_READINGS = 20;
  
  
  // We compare values and consider them equal when they are within a certain range, I call 
  // this the error tolerance. Both the minimum and maximum values are specified in percent.
  static final int MIN_TOLERANCE = 1;
  static final int MAX_TOLERANCE = 50;
  
  // The tolerance has some default values. It can be changed clicking the tolerance setting.
  // * A REALLY low setting means it's very difficult to consider two similar times as being 
  //   equal, making the redundance analysis more difficult,
  // * A REALLY high value will consider almost all value matching, making predictions inaccurate.
  int error_tolerance = 30;  // error in percent 
  
  // Number of readings, can be changed in configuration
  int number_of_readings = 300;
  int performed_readings = 0;
  boolean readings_saved = false;
  
  // True when each bit is sent twice or followed by its complement
  boolean bitwise_redundancy;
  boolean found_sequence;
  
  // Encoding Type
  static final int MIN_SEQUENCE_SIZE = 6; // minimum of marks in a sequence
  // There are 2 encodings/protocol supported, PULSE_POSITION and MANCHESTER encoding.
  static final int ENCODING_PULSE_POSITION = 0;
  static final int ENCODING_MANCHESTER     = 1;    
  int encoding_type = ENCODING_MANCHESTER;
  // Text versions of the encoding name, used to print the device library files.
  static final String ENCODING_NAMES[] = { "ENCODING_PULSE_WIDTH", 
                                           "ENCODING_MANCHESTER" };
                                     
  // Input type can be active LOW or HIGH. It is sent to the arduino and printed in the code 
  // required for the Arduino device library.
  static final int INPUT_ACTIVE_LOW  = 0;
  static final int INPUT_ACTIVE_HIGH = 1;
  byte input_type = INPUT_ACTIVE_LOW;
  static final String INPUT_TYPE_NAMES[] = { "INPUT_ACTIVE_LOW" ,
                                             "INPUT_ACTIVE_HIGH" };
  
    
  // Graph layout
  static final int GRAPH_MARGIN          = 30;
  static final int FIRST_GRAPH_POSITION  = 20; 
  static final int SECOND_GRAPH_POSITION = 110;
  static final int THIRD_GRAPH_POSITION  = 190;
  static final int GRAPH_HEIGHT          = 40;
  static final int LINE_1_POSITION       = 15;
  static final int LINE_2_POSITION       = 50;
  
  static final int SETTINGS_TEXT_SIZE       =  24;
  static final int CAPTION_TEXT_SIZE        =  12;
  
  
  //Text configuration items
  static final int POSITION_CONFIGURATION_ENCODING = 180;
  static final int POSITION_CONFIGURATION_INPUT = 460;
  static final int POSITION_CONFIGURATION_READINGS = 700;
  static final int POSITION_CONFIGURATION_TOLERANCE = 900;
  static final int POSITION_CONFIGURATION_PORT = 1120;

  
  static final String FILENAME_DEVICE_PARAMETERS = "device.txt";
  
  
//- - - - - - - - - - - - - - - - - MESSAGE LOG - - - - - - - - - - - - - - - -
 
  // The analysis messages are kept in memory to show them on screen, and can be saved to a file.

  static final int LOG_TEXT_SIZE = 16;  
  static final int LOG_MAX_LINES = 20;
  static final int LOG_HEIGHT    = LOG_MAX_LINES * LOG_TEXT_SIZE + 16;

  String [] log_lines = new String[LOG_MAX_LINES];
  int     current_log_line = 0;

  // Should the analysis log be displayed ?
  boolean showing_log = true;

  //Used to tell where the mouse is 
  int current_mouse_interval;  

  Serial myPort;
  int selected_port;

  // Print the passed string on the log, if we are logging live data also write it to file
  public void printToLogAndFile(String s) {
    printToLog(s);
    if (logging_data && showing_log) {
      output.println(s);
    }
  }

  public void printToFile(String s) {
    print(s);
    output.print(s);
  }

  // Print the passed string to the analysis log
  public void printToLog(String s)
  {
    if (showing_log) {
      // If the log is full
      if (current_log_line == LOG_MAX_LINES) {
        // move all the messages up and remove the first one
        for (int k = 0; k < current_log_line -1 ; k++) {
          log_lines[k] = log_lines[k+1];
        }
        // Set the counter one message back, and add the new message to the end of the
        // array
        current_log_line--;
      }
      log_lines[current_log_line++] = s;
    }
    // also print it on console
    println(s);
  }

  // Clear the current list of lines
  public void clearLog() {
    current_log_line = 0;
  }

  // Display the log lines
  public void showLog() {
    int k;
    stroke(color_black);
    fill(color_white);
    rect(GRAPH_MARGIN, 260, width - 2*GRAPH_MARGIN, LOG_HEIGHT);    
    for (k=0; k < current_log_line; k++) {
      drawText(log_lines[k], LEFT, fontLog, color_black, LOG_MAX_LINES*2, 
                                    290 + k * LOG_TEXT_SIZE - 8);
    }
  }
  

//- - - - - - - - - - - - - - - - - ARDUINO READINGS - - - - - - - - - - - - - - - - 

  // The arduino sends the absolute time in microseconds of each level change of the signal.
  long readings[] = new long[MAX_READINGS]; // Here we store our tick counts
  
  // When we click SAVE we copy the readings array to there
  long saved_readings[] = new long[MAX_READINGS]; // Here we store our tick counts 
  
  // An interval is the difference of 2 consecutive readings (an On/Off duration.)
  // The sign of the value specifies if this is a mark(high) or gap(low) and the magnitude of 
  // the interval is the duration of the mark or gap.
  // (Negative values are used for gaps, i.e. low signals, and positive values for marks, i.e. 
  // high signals )
  int intervals[] = new int[MAX_READINGS];
  
  // Group numbers of bytes that have the same value or complementary values.
  int redundancy_equal_bytes[] = new int[MAX_READINGS];
  int redundancy_complement_bytes[] = new int[MAX_READINGS];
  
  // - A message is made out of marks and gaps.
  // Messages are separated by a long gap we call the break.
  // The longest interval is assumed to be the break, and the marks and gaps between two breaks
  // form the sequence. If the same sequence appears right before or after it, we assume the
  // message is repeated and we mark the begining and end of this sequence.
  
  int begin_sequence_pos = -1;   // index on readings array of the begining of the sequence
  int end_sequence_pos = -1;     // index on interval array marking the end of the sequence
  int begin_bits_pos = -1;
  int end_bits_pos   = -1;  
  
  int saved_begin_sequence_pos = -1;
  int saved_end_sequence_pos   = -1;
  
  // get beginning time of the sequence and ending time of the sequence in microseconds
  long begin_sequence_time = 0; 
  long end_sequence_time = 0; 
  
  
  int mark_high[] = new int[MAX_READINGS];  
  int mark_low [] = new int[MAX_READINGS]; 
  int mark_count[] = new int[MAX_READINGS];
  int mark_count_high[] = new int[MAX_READINGS];
  int mark_count_low[] = new int[MAX_READINGS];
  int first_pos[]   = new int[MAX_READINGS];
  int last_mark;
  int last_mark_high; 
  int last_mark_low;
  int manchester_duration_pulse_low;
  int manchester_duration_pulse_high;
  

// Decoded bits. When there are more than 64 bits the bits and the byte values are printed
// on separate lines.
// The unused bits will be a 'x' to be able to differenciate them from the actual bits.
  int current_bit;
  int total_bits;
  int total_bytes;
  

// Marks and gaps that represent a zero and a one.
  int sequence_marks_zero[] = new int [MAX_READINGS];
  int sequence_marks_zero_length;
  int sequence_marks_one[]  = new int [MAX_READINGS];
  int sequence_marks_one_length;
  
  // Length of the space between messages, assumed to be a break.
  long break_length; 


// Buffers for the raw bits: packed in bytes and as characters.
  static final int MAX_MESSAGE_SIZE = 1024;
  int     int_bit_buffer[]            = new int[MAX_MESSAGE_SIZE];
  char    message_buffer_char[]       = new char[MAX_MESSAGE_SIZE*8];    
  String  str_buffer;
  String  string_bit_buffer;
  
  // index of the marks assumed to be a one and a zero
   int mark_one;
   int mark_zero;
 
  boolean reading_data = false;
  PrintWriter output;
  
  boolean logging_data = false;
  String[] portNames = Serial.list();
  int different_mark_durations_count;
  int[] mark_durations;
  int[] mark_duration_count;


  public void setup() {
    size(1250, 700);
    fontSettings = createFont("Arial", SETTINGS_TEXT_SIZE);    
    fontLog = createFont("Courier New Bold", LOG_TEXT_SIZE);    
    fontCaptions = createFont("Courier New Bold", CAPTION_TEXT_SIZE);
    textFont(fontLog);    
    println("Number of ports: " + portNames.length);
    if (portNames.length > 0) {
      selected_port = 0;
    } else {
      selected_port = -1;
    }
  }

 
  // Request the readings from the arduino and compute the intervals between them
  public int readArduinoData() {
    int timeout_cycles;
    int i = 0;

    clearLog();

    start_reading = false;    
    begin_sequence_pos = -1;
    end_sequence_pos   = -1;    
    found_sequence     = false;    

    try {
      myPort = new Serial(this, portNames[selected_port], 115200 );

      // Request: three 0xff bytes, the number of readings and the input type
      myPort.clear();
      myPort.write((byte) 0xff);
      myPort.write((byte) 0xff);
      myPort.write((byte) 0xff);
      byte number_lsb= (byte) (number_of_readings & 0xff);
      byte number_msb= (byte)((number_of_readings >> 8 ) & 0xff);      
      myPort.write(number_lsb);      
      myPort.write(number_msb);
      myPort.write(input_type);

      timeout_cycles = 0;      
      i = 0;
      // Read all the measurements from the arduino
      while (i < number_of_readings) {
        // Wait until we have 4 bytes at least on the buffer
        if (myPort.available() >= 4) {
          // Each reading is a 32-bit little-endian tick count, least significant byte first. The
          // loop waits for a full group of 4 bytes so the bytes of one reading are never split
          // across loop passes.
          readings[i] = (long) myPort.read();          
          readings[i] |= ((long) myPort.read()) << 8;          
          readings[i] |= ((long) myPort.read()) << 16;          
          readings[i] |= ((long) myPort.read()) << 24;

          // Intervals at even positions are marks (positive), at odd positions gaps (negative)
          if (i > 0) {
            if (i%2==1) {
              // The sign depends on the parity of i, not on the signal: intervals[0] is always
              // taken as a mark (positive) and intervals[1] as a gap (negative). Every consumer
              // relies on this, stepping through marks in pairs from even positions.
              intervals[i-1] = (int)(readings[i] - readings[i-1]);
            } 
            else
            {
              // The subtraction is done in long and then cast to int. The arithmetic stays correct
              // across a 32-bit wrap of the tick counter only when the difference fits in an int.
              intervals[i-1] = -(int)(readings[i] - readings[i-1]);
            }
          }          
          i++;
        } 
        else {  // if no data available, just wait a bit
          delay(100);
          print( "zZz" );
          // The counter is never reset when data arrives, so the 51 empty polls of 100 ms allowed
          // (about 5 s) are a budget for the whole transfer, not a per-byte wait.
          if (timeout_cycles++ > 50) {
            println();
            myPort.stop();
            printToLog("Timeout occured, not enough data received... " + i + " values read.");
            printToLog("Try reducing the number of readings or sending the command several times");
            // On timeout, the number of complete readings gathered so far is returned and becomes
            // performed_readings.
            return i;
          }
        }
      }
      if(timeout_cycles>0)     
        println();
      
      // This loop prints nothing after a complete read, because i already equals
      // number_of_readings at this point.
      while (i < number_of_readings) {
        print(intervals[i++] + ", ");
      }
      myPort.clear();
      myPort.stop();            
      
      
    } 
    catch (Exception e) {
      println("Error communicating with COM port.");      
      printToLog("Error communicating with COM port.");            
    }
    return i;
  }

//- - - - - - - - - - - - - - - - - PROCESS THE MEASUREMENTS READ FROM THE ARDUINO

  public boolean compareSequences(int position_a, int position_b, int sequence_size) {
    int k;
    println("Comparing: "+position_a+"-"+(position_a + sequence_size-1)+" "+position_b+"-"+(position_b + sequence_size-1));
    for (k = 0; k < sequence_size; k++) {
      if (similar(intervals[k+position_a], intervals[k+position_b]) == false) {
        return false;
      }
    }
    return true;
  }

  public boolean similar(long value1, long value2) {
    // The tolerance is relative to the magnitude of value1 only, so similar(a, b) and similar(b,
    // a) can differ. Example: with a 30% tolerance, similar(100, 135) is false (35 ≥ 30) but
    // similar(135, 100) is true (35 < 40.5). Signs are ignored, so a mark and a gap of equal
    // length compare as similar.
    if (abs(abs(value1)-abs(value2)) < abs(value1) * error_tolerance / 100.0f) {
      // When value1 is 0 the threshold is 0, so nothing is similar to it. That includes 0 itself,
      // because the test uses a strict less-than.
      return true;
    }
    return false;
  }
  
//- - - - - - - - - - - - - - - - - FIND A SEQUENCE OF INTERVALS THAT IS REPEATED - - - - - - - - - 
  
  // Find the marks, assuming it repeates itself
  // and store the beginning and end of the sequence
  public boolean findSequence() {
    int sequence_size;
    int k;
    found_sequence = false;
    break_length = 0;
    for (k = 0; k < performed_readings-1; k++) {
      // break_length starts at 0, so the first interval can never match here. It always takes the
      // branch below and becomes the first candidate break.
      if (similar(intervals[k], break_length)) {
        // Another break: average its length with the current break length
        break_length = (break_length + abs(intervals[k]))/2;
        // After the first break since the end of sequence start the beginning position
        if ( end_sequence_pos < begin_sequence_pos) {
          end_sequence_pos = k;
        }
      }
      else if (abs(intervals[k]) > break_length) {
        // we found something larger than the break, let's consider it a new possible break
        break_length = abs(intervals[k]);
        // The sequence starts right after the longest interval seen so far. A later, longer
        // interval moves the start, so the final start follows the longest interval in the
        // capture.
        begin_sequence_pos = k+1;  // Use first value after the break
        println("New possible break: "+break_length+"  pos:"+k);
      }
    }    

    println("end_sequence_pos: "+end_sequence_pos);
    // The break appears to be a HIGH signal, perhaps the encoding is using inverted signals
    if ( end_sequence_pos <= 0 || intervals[end_sequence_pos] > 0) {
      str_buffer = "Break seems to have a HIGH value, usually is LOW... Try changing input type to active "; 
      if (input_type == INPUT_ACTIVE_HIGH) {
        str_buffer += "LOW";
      } 
      else {
        str_buffer += "HIGH";
      }
      printToLog(str_buffer);
    }

    // Let's see if the sequence is repeated. First we check right before it's begin, 
    // otherwise right after it's end

    int repeat = 0;
    sequence_size = end_sequence_pos - begin_sequence_pos + 1;

    // The repeat is looked for first before the sequence and then after it. The second test is
    // tried only when the first one is not possible, not when it fails.
    if (begin_sequence_pos - sequence_size > -1 && sequence_size > MIN_SEQUENCE_SIZE) {
      if (compareSequences( begin_sequence_pos - sequence_size, begin_sequence_pos, sequence_size) == true) {
        repeat = 1;
        // When a repeat is found before the sequence, both ends shift back one sequence length.
        // This keeps the earlier copy, so a full sequence is known to precede the break.
        begin_sequence_pos -= sequence_size;        
        end_sequence_pos   -= sequence_size;
      }
    } else if (end_sequence_pos + sequence_size + 1 < performed_readings && sequence_size > MIN_SEQUENCE_SIZE) {
      if (compareSequences(begin_sequence_pos, end_sequence_pos + 1, sequence_size) == true) {
        repeat = 1;
      }
    } else {
      printToLog("Repeating sequence not found... Either the sequence is too long or it does not repeat!");
    }

    if (repeat == 0) {
      // Could not find any repeating sequence, start from the first value
      begin_sequence_pos = 0;
      println("ARGGGG!!!! repeating not found...");
      // End the sequence at the first interval longer than a quarter of the break
      for (k = 0; k < performed_readings-1; k++) {
        if (abs(intervals[k]) > break_length / 4) {
          end_sequence_pos = k;
          break;
        }
      }      
    } else {
      printToLog("Repeating sequence found.");
    }
    
    // begin_sequence_pos and end_sequence_pos must be valid indexes here. If no candidate break
    // was found, end_sequence_pos can still be -1 and this read fails.
    begin_sequence_time = readings[begin_sequence_pos];
    end_sequence_time   = readings[end_sequence_pos];
    
    printToLog("Assuming sequence: "+begin_sequence_pos+"-"+end_sequence_pos+
                "  Duration: "+(end_sequence_time-begin_sequence_time)+" micros"+
                "    Break:"+break_length+" micros"+
                "    Total: "+(break_length + (end_sequence_time-begin_sequence_time))+" micros");

    // The return value only means a positive end position was set. It does not mean a repeat was
    // found.
    if (end_sequence_pos > 0) {
      return true;
    }
    else {
      return false;
    }
  }
//- - - - - - - - - - - - - - - - - DECODE THE SEQUENCE - - - - - - - - - - - - - - - - - 
  
 // Clean both buffers
  public void clearBitBuffer() {
    int k;
    current_bit = 0;
    string_bit_buffer = "";
    for (k=0; k < MAX_MESSAGE_SIZE; k++) {
      int_bit_buffer[k] = 0;
    }
    for (k=0; k < MAX_MESSAGE_SIZE*8; k++) {
      message_buffer_char[k] = 'x';
    }
  }

  
  // Add one bit to the buffers implemented as an array of ints and an array of chars.
  // The first can print every byte as an 1,2,3 digit number and as a group of ones and zeroes.
  public void addBit(int value) {    
    if (value == 1) {
      message_buffer_char[current_bit] = '1';    
      string_bit_buffer += "1";
      // Bits are packed MSB first: bit 0 of the message becomes bit 7 (value 128) of byte 0.
      int_bit_buffer[current_bit/8] |= 128 >> (current_bit % 8);
    }
    else if (value == 0) {
      message_buffer_char[current_bit] = '0';        
      string_bit_buffer += "0";
    }
    else {
      print("X");
      message_buffer_char[current_bit] = 'X';
      // cancelamos para que no cuente esto como un bit y lo anule luego
      current_bit--;
    }
    current_bit++;
    // A space is appended after every eighth bit to group the text by byte.
    if (current_bit % 8 == 0) {
      string_bit_buffer += ' ';
    }    
  }

  
  // Find the short and long HIGH and LOW pulses of a manchester code and decode the bits.
  // sequence_marks_one  = { -LOW, HIGH }
  // sequence_marks_zero = { HIGH, -LOW }
  public boolean decodeSequenceManchester(boolean display_output) {
    int i;

    // First get the durations of the HIGH and LOW pulses
    for (i=0; i < MAX_READINGS; i++) {
      mark_high[i] = 0;
    }
    for (i=0; i < MAX_READINGS; i++) {
      mark_low[i] = 0;
    }
    last_mark_high = 0;
    last_mark_low  = 0;

    // The loop steps in pairs from begin_sequence_pos, so the pairing of a mark and its gap holds
    // only when begin_sequence_pos is even. Otherwise a gap is read as a mark.
    for (i=begin_sequence_pos; i < end_sequence_pos; i+=2) {
      int mark;
      int gap;
      boolean same;

      mark = abs(intervals[i]);
      gap  = abs(intervals[i+1]);

      same = false;
      // Distinct HIGH durations are clustered with a running average per cluster. A value joins
      // the first existing cluster it is similar to, in insertion order.
      for (int k = 0; k < last_mark_high; k++) {
        if  (similar(mark, mark_high[k])) {
          mark_high[k] = (mark_high[k]*mark_count_high[k] + mark)/(mark_count_high[k]+1);
          mark_count_high[k]++;
          same = true;
          break;
        }
      }
      if (!same) {
        mark_high[last_mark_high] = mark;
        mark_count_high[last_mark_high] = 1;
        last_mark_high++;
      }

      same = false;
      for (int k = 0; k < last_mark_low; k++) {
        if (similar(gap, mark_low[k])) {
          mark_low[k] = (mark_low[k]*mark_count_low[k] + gap)/(mark_count_low[k]+1);
          mark_count_low[k]++;
          same = true;
          break;
        }
      }
      if (!same) {
        mark_low[last_mark_low] = gap;
        mark_count_low[last_mark_low] = 1;
        last_mark_low++;
      }
    }

    // sort() returns a new array sorted ascending over all MAX_READINGS entries, so the unused
    // zero slots move to the front. The real durations end up in the last last_mark_high slots,
    // which is why the loops below index from MAX_READINGS-last_mark_high.
    mark_high = sort(mark_high);
    mark_low  = sort(mark_low);
    
    int k;
    boolean prolong = true;
    println("List of marks");
    println("last_mark_high:"+last_mark_high);
    for (k = MAX_READINGS-last_mark_high; k < MAX_READINGS; k++) {
      print(k+":"+mark_high[k]+"  ");
    }
    println("\nlast_mark_low:"+last_mark_low);
    for (k = MAX_READINGS-last_mark_low; k < MAX_READINGS; k++) {
      print(k+":"+mark_low[k]+"  ");
    }
    // In a manchester code the longer pulse of each type is twice the shorter one
    manchester_duration_pulse_low  = -1; 
    manchester_duration_pulse_high = -1; 
    if (last_mark_high > 1 && last_mark_low > 1) {

      // This compares the two shortest distinct HIGH durations. Manchester coding is accepted only
      // if the second one is about twice the first.
      if ( similar(mark_high[MAX_READINGS-last_mark_high], 
                   mark_high[MAX_READINGS-last_mark_high+1]/2)) {
        // This weights the short pulse and half the long pulse equally. Example: short 500 and
        // long 1020 give (1000 + 1020) / 4 = 505.
        manchester_duration_pulse_high = (mark_high[MAX_READINGS-last_mark_high]*2 + mark_high[MAX_READINGS-last_mark_high+1])/4; // average of the 2
      }
      if ( similar(mark_low[MAX_READINGS-last_mark_low], 
                   mark_low [MAX_READINGS-last_mark_low+1]/2)) {
        manchester_duration_pulse_low = (mark_low[MAX_READINGS-last_mark_low]*2 + mark_low[MAX_READINGS-last_mark_low+1])/4; // average of the 2
      }
    }

    if (manchester_duration_pulse_low == -1 || manchester_duration_pulse_high == -1) {
      printToLog("The timings on the marks don't seem to match a manchester encoding...");
      return false;
    }
    else {
      printToLog("Pulse durations: " +
                           "HIGH: "  + manchester_duration_pulse_high +
                           "  LOW: "   + manchester_duration_pulse_low + 
                           "   "   + ( 100 * manchester_duration_pulse_high/(manchester_duration_pulse_high + manchester_duration_pulse_low)) +
                           "% duty cycle"); 
      printToLog( "Assuming ONE  to be: LOW:"+manchester_duration_pulse_low + " HIGH:"+manchester_duration_pulse_high);
      printToLog( "Assuming ZERO to be: HIGH:"+manchester_duration_pulse_high+ " LOW:"+manchester_duration_pulse_low);
    }

    // Move back from the end to the last long HIGH pulse
    i = end_sequence_pos-1;
    while ( i > begin_sequence_pos && !  similar(intervals[i], manchester_duration_pulse_high*2)) {
      i-=2;
    }
    prolong = true;
    // Then move backwards while the pulses still look like manchester bits
    
    int bit_value = 1;
    // This walks backwards to find where the Manchester bits begin. bit_value tracks the level so
    // that each step checks the expected short/short pair or a single long pulse, and the walk
    // stops at the first interval that fits neither.
    while ( prolong && i>1) {
      if (bit_value==1) {

        if (similar(intervals[i-1], manchester_duration_pulse_low)) {
          // A short LOW must be preceded by a short HIGH
          if (similar(intervals[i-2], manchester_duration_pulse_high)) {            
            i -= 2;
          } 
          else {
            prolong = false;
          }
        }
        else if (similar(intervals[i-1], manchester_duration_pulse_low*2)) {
          // A long LOW changes the bit value
          bit_value = 0;
          i -= 1;
        }
        else { 
          // I don't know what this means, it can't be a manchester code.. so I'll finish
          prolong = false;
        }
      }
      else  if (bit_value==0) {
        if (similar(intervals[i-1], manchester_duration_pulse_high)) {
          // A short HIGH must be preceded by a short LOW
          if (similar(intervals[i-2], manchester_duration_pulse_low)) {
            i -= 2;
          } 
          else {
            prolong = false;
          }
        } 
        else if (similar(intervals[i-1], manchester_duration_pulse_high*2)) {
          // A long HIGH changes the bit value
          bit_value = 1;
          i -= 1;
        } 
        else { 
          // I don't know what this means, it can't be a manchester code.. so I'll finish
          prolong = false;
        }
      }
    }
    
    printToLog("Assuming bits start at position: " + i);
    begin_bits_pos = i;    

    // Now we know the first bit and the timings, so decode the bits moving forward
    i--;
    prolong = true;
    clearBitBuffer();
    // The first bit written is the opposite of the level reached by the backward walk. bit_value
    // is flipped to match the forward state.
    if (bit_value == 0) {    
      bit_value = 1;
      addBit(0);
    } else {
      bit_value = 0; 
      addBit(1);
    }

    // The forward loop can read intervals[i+2] up to end_sequence_pos+1, one past the sequence
    // end. This relies on that slot existing in the array.
    while ( prolong && i < end_sequence_pos) {
      if (bit_value==1) {        
        if (similar(intervals[i+1], manchester_duration_pulse_low)) {
          // A short LOW followed by a short HIGH keeps the bit value
          if (similar(intervals[i+2], manchester_duration_pulse_high)) {
            i += 2;
            addBit(0);
            print(":SS:0");//Same State, no value change
          } 
          else {
            prolong = false;
          }
        }
        else if (similar(intervals[i+1], manchester_duration_pulse_low*2)) {
          // A long LOW changes the bit value
          bit_value = 0;
          i += 1;
          addBit(1);          
          print(":L:1"); // transition Low
        }
        else { 
          // I don't know what this means, it can't be a manchester code.. so I'll finish
          prolong = false;
        }
      }
      else  if (bit_value==0) {
        if (similar(intervals[i+1], manchester_duration_pulse_high)) {
          // A short HIGH followed by a short LOW keeps the bit value
          if (similar(intervals[i+2], manchester_duration_pulse_low)) {
            i += 2;
            addBit(1);            
            print(":SS:1");//Same State, no value change
          } 
          else {
            prolong = false;
          }
        } 
        else if (similar(intervals[i+1], manchester_duration_pulse_high*2)) {
          // A long HIGH changes the bit value
          bit_value = 1;
          i += 1;
          addBit(0);           
          print(":L:0");
        } 
        else { 
          // I don't know what this means, it can't be a manchester code.. so I'll finish
          prolong = false;
        }
      }
    }

    println();
    // If the last bit is a one, include its closing interval
    if (message_buffer_char[current_bit-1] == '1') {
      i++;
    }

    end_bits_pos = i;    
    total_bits = current_bit;

   println("manchester_duration_pulse_high:" + manchester_duration_pulse_high
          + "  manchester_duration_pulse_low" + manchester_duration_pulse_low);
    // Both templates use the same durations and differ only in order: ONE is gap then mark, ZERO
    // is mark then gap. Gaps are stored as negative, matching the sign convention of intervals[].
    sequence_marks_one[0] = -manchester_duration_pulse_low; // -gap
    sequence_marks_one[1] = manchester_duration_pulse_high; // mark
    sequence_marks_one_length = 2;
    sequence_marks_zero[0] = manchester_duration_pulse_high;  // mark
    sequence_marks_zero[1] = -manchester_duration_pulse_low;  // -gap
    sequence_marks_zero_length = 2;
    
    analyzeRedundancy();
    
    return true;    

  }
  
  
  public boolean decodeSequencePulsePosition (boolean display_output) {
    int i,k;
    int count;
    int mark, gap;
    boolean same;
    
    last_mark = 0;


    for (i=begin_sequence_pos; i < end_sequence_pos; i+=2) {
      // Unlike the Manchester path, the signed values are kept here. mark_high holds positive
      // marks and mark_low holds negative gaps, so a (mark, gap) pair joins a cluster only if both
      // parts are similar.
      mark = intervals[i];
      gap  = intervals[i+1];            

      same = false;
      for (k = 0; k < last_mark; k++) {
        if ( similar( mark, mark_high[k]) && 
             similar( gap,  mark_low[k])) {
          // Each cluster holds the mean of all pairs in it: the old mean times the count, plus the
          // new value, divided by the count + 1.
          mark_high[k] = (mark_high[k]*mark_count[k] + mark  ) / (mark_count[k]+1);
          mark_low [k] = (mark_low [k]*mark_count[k] + gap   ) / (mark_count[k]+1);          
          same = true;
          mark_count[k]++;
          break;
        }
      }

      if (!same) {
        mark_high[last_mark] = mark;
        mark_low[last_mark]  = gap;
        mark_count[last_mark] = 1;
        first_pos[last_mark]  = i;
        last_mark++;
      }
    }

    printToLog("Different marks found: "+last_mark);

    for (k = 0; k < last_mark; k++) {
      printToLog( "mark: "   + (k+1)     + 
                               "   HIGH:"  + nf(mark_high[k],5)  + 
                               "   LOW:"   + nf(abs(mark_low[k]),5)   + 
                               "   COUNT:" + nf(mark_count[k],2) + 
                               "   pos:"   + first_pos[k]);
    }

    
    // The longest mark appearing more than twice is assumed to be a one


    mark_one = -1;
    long dif = 0;
    for (k = 0; k < last_mark; k++) {
      int total =(abs(mark_high[k])+abs(mark_low[k])); 
      // Only pairs seen at least 3 times count. Among those, the one with the longest total
      // duration (mark + |gap|) is taken as ONE.
      if (mark_count[k] > 2 && total > dif) {
	dif = total;
	mark_one = k;
      }
    }

    // The first other mark appearing more than twice is assumed to be a zero
    mark_zero = -1;
    for (k = 0; k < last_mark; k++) {
      // ZERO is the first qualifying cluster in discovery order other than ONE, not the second
      // longest.
      if (mark_zero == -1 && mark_count[k] > 2 && mark_one != k) {
	mark_zero = k;
      } 
    }
    
    if (mark_zero == -1 || mark_one == -1) {
      printToLog("Could not guess which marks are zero and one... :(");
      return false;
    }
    else {     
      printToLog("Mark assumed to be ONE: "  + (mark_one+1));
      printToLog("Mark assumed to be ZERO: " + (mark_zero+1));
    }


    // Find the longest run of marks that are a one or a zero, assumed to be the bits
    count = 0;
    begin_bits_pos = -1;
    end_bits_pos = -1;
    int tmp_begin_bits_pos = -1;
    int max_count = 0;
    
    println("begin_sequence_pos:"+begin_sequence_pos+"  end_sequence_pos:"+end_sequence_pos);
    
    for (i=begin_sequence_pos; i < end_sequence_pos; i+=2) {
      // Compare the current mark with the one that has been assumed to be 1 or 0
      long mark_value = intervals[i];
      long gap_value  = intervals[i+1];      

      // A pair counts toward the run if it matches either template. Only the longest unbroken run
      // is kept, as begin_bits_pos to end_bits_pos, where end_bits_pos is the gap index of the
      // last pair.
      if (  ( similar(mark_value,     mark_high[mark_zero] ) && 
              similar(gap_value,      mark_low [mark_zero] )) 
          ||
            ( similar(mark_value,     mark_high[mark_one] ) && 
              similar(gap_value,      mark_low [mark_one] ))
         ) 
      {

        if (count == 0) {
          tmp_begin_bits_pos = i;
        }        
        count++;
        if ( count > max_count ) {
          max_count = count;
          begin_bits_pos = tmp_begin_bits_pos;
          end_bits_pos = i+1;
        }
      } else {
        count = 0;
      }
    }
    println("\nbegin_bits_pos:"+begin_bits_pos+"  end_bits_pos:"+end_bits_pos);
    // So far we have a sequence that looks like bits
    if (max_count <=  ( (mark_count[mark_zero]+ mark_count[mark_one])*2/3) ) {
      printToLog("There are not enough marks assumed to be bits in a row");
      return false;
    }

    sequence_marks_zero[0] = mark_high[mark_zero];
    sequence_marks_zero[1] = mark_low [mark_zero];
    sequence_marks_zero_length = 2;

    sequence_marks_one [0] = mark_high[mark_one];
    sequence_marks_one [1] = mark_low [mark_one];
    sequence_marks_one_length = 2;

    clearBitBuffer();
    // We don't use begin_sequence_pos, but begin_bits_pos instead and avoid starting in the middle of another bit
    for (i=begin_bits_pos; i < end_bits_pos; i+=2) {

      long mark_value = intervals[i];
      long gap_value  = intervals[i+1];      
      if ( similar(mark_value,     mark_high[mark_one] ) && 
           similar(gap_value,      mark_low [mark_one] )) 
      {        
        addBit(1);                                                
      }
      else if ( similar(mark_value,     mark_high[mark_zero] ) && 
                similar(gap_value,      mark_low [mark_zero] )) 
      { 
        
        addBit(0);
      }
      else {
        addBit(-1); // not recognized, add marker
      }
    }
    total_bits = current_bit;
    analyzeRedundancy();
    
    return true;
  }
  
  public void analyzeRedundancy () {
    int k, m;
    int pairs;
    int equal, unequal;

    println("begin_bits_pos: "+begin_bits_pos+"  end_bits_pos:"+end_bits_pos);
    total_bytes = 0;
    // The byte count rounds up. Example: 33 bits give 5 bytes.
    total_bytes = (total_bits + 7) / 8;
    
    str_buffer = "Bits found: "+total_bits;
    if (total_bits % 8 == 0) {
      str_buffer += "   Bytes found: "+total_bytes;
    }
    else {
      str_buffer += "   The number of bits does not seem to be a multiple of 8";
    }
    printToLog(str_buffer);
    str_buffer="";
    for (k=0; k < total_bits; k++) {
      str_buffer += message_buffer_char[k];
      if ((k+1) % 8 == 0) {
        str_buffer += " ";
      }    
    }
    if (total_bits <= 64) {
      str_buffer += " : ";
    } else {
      printToLog(str_buffer);
      str_buffer="";
    }
    for (k = 0; k < (total_bits + 7) / 8; k++) {
      str_buffer += nf(int_bit_buffer[k],3) + " ";
    }
    printToLog(str_buffer);
      
      
     // Now check for redundancy at the bit level
     // has the bits repeated twice in a row

     pairs = total_bits/2;
     unequal = 0;
    for (k = 0; k < pairs; k++) {
      if (message_buffer_char[2*k] != message_buffer_char[2*k+1]) {
        unequal++;
      }      
    }
     equal = 0;
     for (k = 0; k < pairs; k++) {
      if (message_buffer_char[2*k] == message_buffer_char[2*k+1]) {
        equal++;
      }      
    }
    
    // This requires every pair to differ, or every pair to match, against exactly half the bit
    // count.
    if (unequal == total_bits/2 || equal == total_bits/2) {
       printToLog("Redundancy found at BIT level"); 
    }
    
    bitwise_redundancy = false;
    if ( unequal == total_bits/2 ) {  
      printToLog("Each bit is sent, followed by the opposite bit"); 
      bitwise_redundancy = true;
        
      // A one is now its marks followed by the marks of a zero, and a zero the marks of a
      // zero followed by the marks of a one
      
      for(k=0; k < sequence_marks_one_length; k++) {
        // For complement coding, each bit becomes its own template followed by the other's. Both
        // are read from the two-element prefixes before the lengths are updated, so the order of
        // these two copies does not matter.
        sequence_marks_zero[sequence_marks_zero_length+k] = sequence_marks_one[k];
      }
      for(k=0; k < sequence_marks_zero_length; k++) {
        sequence_marks_one[sequence_marks_one_length+k] = sequence_marks_zero[k];
      }
      
      // The old ONE length is saved before it is overwritten, so the ZERO length grows by the
      // original ONE length.
      k=sequence_marks_one_length;
      sequence_marks_one_length  += sequence_marks_zero_length;
      sequence_marks_zero_length += k;     
        
    }
    if ( equal== total_bits/2 ) {  
       printToLog("Each bit is being sent twice in a row"); 
       bitwise_redundancy = true;
        
      // Each bit is now its marks repeated twice
      for(k=0; k < sequence_marks_one_length; k++) {
        // For doubled bits, each template is appended to itself, doubling its length.
        sequence_marks_one[sequence_marks_one_length+k] = sequence_marks_one[k];
      }
      for(k=0; k < sequence_marks_zero_length; k++) {
        sequence_marks_zero[sequence_marks_zero_length+k] = sequence_marks_zero[k];      
      }
      
      sequence_marks_one_length  *= 2;
      sequence_marks_zero_length *= 2;            
        
    }
      
    // Keep only the first bit of each pair
    if (bitwise_redundancy) {        
      total_bits = total_bits/2;
      total_bytes = (total_bits + 7) / 8;

      for (k = 0; k < total_bits; k++ ) {
        // Only the first total_bits entries are cleared, which covers the bytes being rebuilt as
        // long as total_bits ≥ total_bits/8. Bytes beyond that keep their old values.
        int_bit_buffer[k] = 0;
      }
      for (k=0; k < total_bits; k++) {
        // The even-indexed character, the first of each pair, is taken as the bit value.
        message_buffer_char[k] = message_buffer_char[2*k];
        if (message_buffer_char[k] == '1') {
          int_bit_buffer[k/8] |= 128 >> (k % 8);
        }
      }
      
    }
    
    // Now check for bytes with redundant data
    // Bytes with the same value get the same group number in redundancy_equal_bytes[], and 
    // bytes with complementary values the same group number in redundancy_complement_bytes[]
    
    for (k = 0; k < MAX_READINGS; k++) {
      redundancy_equal_bytes[k] = 0;
      redundancy_complement_bytes[k] = 0;
    }
    int equal_groups = 0;
    int complement_groups = 0;
    boolean redundancy_found = false;
    
    for (k = 0; k < total_bytes; k++) {
      for (m = k+1; m < total_bytes; m++) {
        // A byte already placed in an equal group is not placed again. Group numbers start at 1,
        // and 0 means no group.
        if (redundancy_equal_bytes[m] == 0 && int_bit_buffer[k]==int_bit_buffer[m])
        {
          if (redundancy_equal_bytes[k] == 0) {
            // create a new group of equal
            equal_groups++;                           
            redundancy_equal_bytes[k] = equal_groups;
          }
          redundancy_equal_bytes[m] = equal_groups;
          redundancy_found = true;
        }
        if (redundancy_complement_bytes[m] == 0 && 
            (byte)int_bit_buffer[k]==~(byte)int_bit_buffer[m]) 
        {
          if (redundancy_complement_bytes[k] == 0) {
            // create a new group of complementary
            complement_groups++;
            redundancy_complement_bytes[k] = complement_groups;
          }
          redundancy_complement_bytes[m] = complement_groups;
          redundancy_found = true;
        }
      }
    }
    // Print the information for all the groups
    if (redundancy_found ) {
      printToLog("Redundancy found at BYTE level");
      for (k = 1; k <= equal_groups; k++) {
        str_buffer = "bytes ";
        // The inclusive bound reads one entry past total_bytes. That slot was reset to 0, so it
        // never matches a group number of 1 or more.
        for (m = 0; m <= total_bytes; m++) {
          if (redundancy_equal_bytes[m] == k) {
            str_buffer += (m+1) + " ";
          }
        }
        str_buffer += "have the same values";
        printToLog(str_buffer);
      }
      for (k = 1; k <= complement_groups; k++) {
        str_buffer = "bytes ";
        for (m = 0; m <= total_bytes; m++) {
          if (redundancy_complement_bytes[m] == k) {
            str_buffer += (m+1) + " ";
          }
        }
        str_buffer += "have complementary bit values";
        printToLog(str_buffer);
      }
    }    
    // Prepare the text to show all together :)

    str_buffer ="Data: ";
    for (k = 0; k < total_bits; k++) {
      if (k % 8 == 0) {        
        str_buffer += " ";
      }
      str_buffer += message_buffer_char[k];
    }
    str_buffer += "  :  ";
     
    for (k = 0; k < total_bytes; k++) {
      str_buffer += nf(int_bit_buffer[k],3) + " ";
    }
    
    // For each byte show the first byte with the same value, or with the complementary value (negative)
    if (redundancy_found == true) {
      // The R list shows, for each byte, the 1-based index of the first earlier byte equal to it,
      // or minus that index if complementary. When no earlier byte matches, it shows the byte's
      // own index.
      str_buffer += "   R: 1 ";
      for (k = 1; k < total_bytes; k++) {
        for (m=0; m < k; m++) {
          // Find a previous byte with the same value
          if (int_bit_buffer[k]==int_bit_buffer[m]) {
            str_buffer += (m+1) + " ";
            break;
          }
          else if (
            (byte)int_bit_buffer[k]==~(byte)int_bit_buffer[m]) 
          {
            str_buffer += "-" + (m+1) + " ";
            break;          
          }
        }
        
        if (m == k)
        {
          str_buffer += (m+1) + " ";          
        }
      }
    }
      
    printToLogAndFile(str_buffer);
  }   
//- - - - - - - - - - - - - - - - - DECODE THE SELECTED SEQUENCE - - - - - - - - - 

  public void decodeSequence( boolean detect_encoding )
  {
    if (performed_readings < 2) {
      println("Read a sequence before processing!");
      return;
    }
     
    // get beginning time of the sequence and ending time of the sequence in microseconds
    begin_sequence_time = readings[begin_sequence_pos];
    end_sequence_time   = readings[end_sequence_pos];

    // try the encodings we know
    boolean decoded;
    
    sequence_marks_one_length = 0; 
    sequence_marks_zero_length = 0;
    
    decoded = false;
    // During the automatic pass the log is suppressed, so messages from a failed Manchester
    // attempt are not shown. The winning decoder is then run again with logging on so that only
    // its messages appear.
    if (detect_encoding)     {
      showing_log = false;

      if (decodeSequenceManchester(true)) {
        encoding_type = ENCODING_MANCHESTER;        
        decoded = true;
      }
      else if (decodeSequencePulsePosition(true)) {
        encoding_type = ENCODING_PULSE_POSITION;      
        decoded = true;
      }
      showing_log = true;
      if (!decoded) {
        printToLog("Encoding type not found... :(");
      }
      else {
        // Just run the right one again :)
        if(encoding_type == ENCODING_MANCHESTER) {
          decodeSequenceManchester(false);
        }
        if(encoding_type == ENCODING_PULSE_POSITION) {
          decodeSequencePulsePosition(false);
        }
      }
    } else {
      clearLog();
      if (encoding_type == ENCODING_MANCHESTER) {
        printToLog("Processing only the selected sequence, assuming Manchester encoding");
        decodeSequenceManchester(false);
      }        
      if (encoding_type == ENCODING_PULSE_POSITION) {
        printToLog("Processing only the selected sequence, assuming pulse position encoding");
        decodeSequencePulsePosition(false);
      }
    }
  }
  

//- - - - - - - - - - - - - - - - - SOME HELPER FUNCTIONS - - - - - - - - - - - - - - - - - 
  
  public String printMarkNumber(int mark_duration) {
    int v = -1;
    int k;
    for (k=0; k < different_mark_durations_count; k++) {
      // The loop does not break, so if several stored durations are similar, the last one wins.
      // The result is a 1-based index, negated for gaps, and -1 if nothing matches.
      if (similar(mark_duration, mark_durations[k])) {
        if (mark_duration > 0) {
          v = k+1;
        }
        else {
          v = -(k+1);
        }
      }
    }
    return ("" + v);
  }

  public void addMarkToList(int mark_duration) {
    int k;
    for (k=0; k < different_mark_durations_count; k++) {
      // Clusters store magnitudes, but similar() compares absolute values, so a mark and a gap of
      // similar length share one entry.
      if (similar(mark_durations[k], mark_duration)) {
        // Update the average duration and the total number of times this mark was found
        mark_durations[k] = (mark_durations[k]*mark_duration_count[k] + abs(mark_duration))/(mark_duration_count[k]+1);
        mark_duration_count[k]++;
        break;
      }
    }
    if (k==different_mark_durations_count) {
      // new duration, add it to the list
      mark_durations[k] = abs(mark_duration);
      mark_duration_count[k] = 1;
      different_mark_durations_count++;
    }
  }

  
  public void printLibraryHeader() {
    int k;
    int begin_bits_length, one_bits_length, end_bits_length;
    String str_buffer;
    if (!found_sequence || sequence_marks_one_length == 0) {
      println("Decode a sequence before generating code!");
      return;
    }
    // The random suffix keeps the generated array names distinct when several devices are pasted
    // into one sketch.
    int device_id = parseInt(random(999)); // Random suffix for the names in the generated code
    if (logging_data) {
      output.close(); // Finish the log file before the device file takes its place
    }
    logging_data = true;    
    println("----------------------------------------------------------------------");
    output = createWriter(FILENAME_DEVICE_PARAMETERS);
    clearLog();
    // This counts the header intervals before the bits, from the sequence start up to
    // begin_bits_pos.
    begin_bits_length = begin_bits_pos - begin_sequence_pos; // mark + gap
    one_bits_length   = sequence_marks_one_length;
    end_bits_length   = end_sequence_pos - end_bits_pos;
    
    different_mark_durations_count = 0;
    // The list size is the length of the sequence. The header, ending and template durations must
    // fit, and every added duration that is not already in the list takes one slot.
    mark_durations = new int[end_sequence_pos - begin_sequence_pos];
    mark_duration_count = new int[end_sequence_pos - begin_sequence_pos];
    for (k = begin_sequence_pos ; k < begin_bits_pos; k++) {      
      // Find this mark on the list, or create the expected duration for an average between the
      // expected and current values
      addMarkToList( intervals[k] );
    }
    for (k = end_bits_pos+1 ; k <= end_sequence_pos; k++) {      
      // Find this mark on the list, or create the expected duration for an average between the
      // expected and current values
      addMarkToList( intervals[k] );
    }
    

    for (k = 0 ; k < sequence_marks_one_length ; k++) {
      // add the mark to the common list, or update it average and count
      addMarkToList( sequence_marks_one[k] );
      if (encoding_type == ENCODING_MANCHESTER) {        
        // For Manchester, double-length versions of each pulse are added as well, because adjacent
        // equal half-bits merge into one long pulse.
        addMarkToList( sequence_marks_one[k]*2 ); // if it's not a manchester code we don't need this
      }
    }
    println();
    for (k = 0 ; k < sequence_marks_zero_length ; k++) {
      // add the mark to the common list, or update it average and count
      addMarkToList( sequence_marks_zero[k] );
      if (encoding_type == ENCODING_MANCHESTER) {        
        addMarkToList( sequence_marks_zero[k]*2 );
      }
    }
      
    // sort them an build the code
    mark_durations = sort(mark_durations,different_mark_durations_count);
    printToLogAndFile("// Use this code on your Arduino sketch to initialize the controller");
    printToLogAndFile("// Just replace \"my_device\" with the name of the device you want to use");     
    printToLogAndFile("// This information was saved on file \""+FILENAME_DEVICE_PARAMETERS+
                    "\" so you can just copy-paste");     
    printToLogAndFile("");
    str_buffer = "unsigned long mark_duration_"+device_id+"["+different_mark_durations_count+"]  = {";    
    for (k=0; k < different_mark_durations_count-1 ; k++) {
      str_buffer += mark_durations[k] + ", ";
    }
    // An empty duration list would index -1 here. At least one duration must have been collected
    // before this point.
    printToLogAndFile( str_buffer + mark_durations[different_mark_durations_count-1] +"};\n");    

    str_buffer = "int message_code_start_"+device_id+"["+begin_bits_length+"]       = {";
    for (k = begin_sequence_pos ; k < begin_bits_pos-1 ; k++) {
      str_buffer += printMarkNumber(intervals[k]);
      str_buffer += ", ";
    }
    if (begin_bits_pos-1 >= 0) {
      str_buffer += printMarkNumber(intervals[begin_bits_pos-1]);
    }
    printToLogAndFile(str_buffer + "};");
    
    str_buffer = "int message_code_one_"+device_id+"["+one_bits_length+"]         = {";
    for (k = 0; k < sequence_marks_one_length-1; k++) {
      str_buffer += printMarkNumber(sequence_marks_one[k]);
      str_buffer += ", ";
    }      
    if (sequence_marks_one_length > 0) {
      str_buffer += printMarkNumber(sequence_marks_one[sequence_marks_one_length-1]);
    }
    printToLogAndFile(str_buffer + "};");

    str_buffer = "int message_code_zero_"+device_id+"["+one_bits_length+"]        = {";
    for (k = 0 ; k < sequence_marks_zero_length-1 ; k++) {
      str_buffer += printMarkNumber(sequence_marks_zero[k]);
      str_buffer += ", ";
    }
    if (sequence_marks_zero_length > 0) {
      str_buffer += printMarkNumber(sequence_marks_zero[sequence_marks_zero_length-1]);
    }
    printToLogAndFile(str_buffer + "};");

    str_buffer = "int message_code_end_"+device_id+"["+end_bits_length+"]         = {";
    for (k = end_bits_pos+1 ; k < end_sequence_pos ; k++) {
      str_buffer += printMarkNumber(intervals[k]);
      str_buffer += ", ";
    }
    if (end_bits_pos < end_sequence_pos) {
      str_buffer += printMarkNumber(intervals[end_sequence_pos]);
    }
    printToLogAndFile(str_buffer + "};");     

    printToLogAndFile("");
    printToLogAndFile("WirelessController my_device = WirelessController(mark_duration_"+device_id+", message_code_start_"+device_id+",");
    printToLogAndFile("                               message_code_one_"+device_id+", message_code_zero_"+device_id+", message_code_end_"+device_id+",");
    printToLogAndFile("                               "+different_mark_durations_count+", "+begin_bits_length+", "+one_bits_length+", "+
                                                      end_bits_length  +", "+error_tolerance+", "+
                                                      ENCODING_NAMES[encoding_type]+", "+
                                                      INPUT_TYPE_NAMES[input_type]+", "+total_bits+" );");
    printToLogAndFile("");
    str_buffer = "byte my_device_new_button["+
                  total_bytes+"] = { ";
    for (k = 0; k < total_bytes-1; k++) {
      str_buffer += int_bit_buffer[k] + ", ";
    }
    // An empty byte buffer would index -1 here, so this needs at least one decoded byte.
    printToLogAndFile( str_buffer + int_bit_buffer[total_bytes-1] +" };");    
    
    output.flush(); // Write the remaining data
    output.close(); // Finish the file
    logging_data = false;    
  } 
      
  public int getSequencePosition(long [] values, int first_position, int last_position) {    
    long first_value;
    long last_value;    
    int increment;
    long value_to_find;
    
    first_value = values[first_position];
    // The caller passes an exclusive end, so last_position-1 is the last timestamp.
    last_value  = values[last_position-1];   
    current_mouse_interval = performed_readings / 2;
    // This is a bisection-like search that starts in the middle of all readings, not in the middle
    // of the given range. The step halves down to 1 and then stays at 1, so the search can keep
    // moving one step at a time until the bracketing pair is found.
    increment      = current_mouse_interval/2;
    
    // Find the current mouse position
    // Get the absolute value of the first and last values and use map to convert the current
    // mouseX position to the value to find (not the interval)
    value_to_find = (long)map(mouseX, GRAPH_MARGIN, width - GRAPH_MARGIN,  first_value, last_value);
    // The target is pulled strictly inside the range, so some pair of readings always brackets it.
    if ( value_to_find < first_value) {
      value_to_find = first_value + 1;
    }
    if ( value_to_find > last_value) {
      value_to_find = last_value - 1;
    }
    // iterate until we get the current interval
    while ((values[current_mouse_interval] > value_to_find || values[current_mouse_interval+1] < value_to_find )
             && increment > 0) {
      if (values[current_mouse_interval]>value_to_find) {
        current_mouse_interval -= increment;
      }
      else if (values[current_mouse_interval+1]<value_to_find) {
        current_mouse_interval += increment;
      }
      if (increment > 1) {
        increment = increment / 2;
      }
    }
    // Print information about the highlighted mark    
    drawText("Position: "+current_mouse_interval, LEFT, fontSettings, color_dark_gray, 350, height - 50);
    drawText("Duration: "+(values[current_mouse_interval+1]-values[current_mouse_interval]), LEFT, fontSettings, color_dark_gray, 600, height - 50);
    return current_mouse_interval;
  }

  
  
//- - - - - - - - - - - - - - - - - DRAWING FUNCTIONS - - - - - - - - - - - - - - - - -  
  
  int color_white       = color(255,255,255);
  int color_light_gray  = color(200,200,200);
  int color_dark_gray   = color(100,100,100);
  int color_black       = color(0,0,0);
  int color_red         = color(200,50,50);  
  int color_green       = color(50,200,50);  
  int color_dark_blue   = color(50,50,200);  
  int color_light_blue  = color(100,100,250);  
  
  PFont fontSettings,fontLog,fontCaptions;
  
  // Display text with the given alignment, font and color

  public void drawText(String s, int alignment, PFont font ,int text_color, int x, int y) {
    textFont(font);
    textAlign(alignment);
    stroke(text_color);
    fill(text_color);
    text(s,x,y);
  }  
  
  
  // Draw a labelled double arrow from x0 to x1
  public void drawCaption(String s, int x0, int x1, int y0, int delta_y) {
    drawText(s,CENTER,fontCaptions,color_light_gray, x0+(x1-x0)/2,y0+delta_y+6);
    line(x0,y0 - delta_y,x0,y0 + delta_y);
    line(x1,y0 - delta_y,x1,y0 + delta_y);
    line(x0,y0,x1,y0);
    line(x0,y0,x0+delta_y/2,y0-delta_y/2);
    line(x0,y0,x0+delta_y/2,y0+delta_y/2);
    line(x1,y0,x1-delta_y/2,y0-delta_y/2);
    line(x1,y0,x1-delta_y/2,y0+delta_y/2);
    textAlign(LEFT);
  }
 
  boolean start_reading = false;
  
  
  static final char KEY_GENERATE_CODE = 'G';
  static final char KEY_ANALIZE_SEQUENCE = 'A';
  static final char KEY_LOG_DATA = 'L';
  static final char KEY_CHANGE_ENCODING = 'E';
  static final char KEY_READ_DATA = 'R';
  static final char KEY_CHANGE_INPUT = 'I';
  static final char KEY_SAVE_SEQUENCE = 'S';
  static final char KEY_CHANGE_PORT = 'P';


  static final char KEY_CHANGE_TOLERANCE = 'T';

  public void draw() {
    background(255);
    // If we have been command to read data do it (causing a delay of several seconds sometimes)
    // Then we process this sequences and display the results
    
    if (start_reading) {
      println("--------------------------------------------------------------------");
      performed_readings = readArduinoData();
      if (performed_readings > 2) {
        // Find sequences that are repeated, assuming they are part of a message
        found_sequence = findSequence();
      }
      if (found_sequence) {
        // Now process the messages in the global array, filtering out all elements
        // that we can assume are not part of the message
        decodeSequence(true);
      }      
      reading_data = false;          
    } 
    
    if ( reading_data  == true) {        
      // Show a message first, the reading starts on the next frame
      drawText("Reading data...",CENTER,fontSettings, color_red, width/2, 100);
      start_reading = true;
    }
    if (performed_readings < 1 && !start_reading) {
      drawText("Press R to read data",CENTER,fontSettings, color_red, width/2, 60);
    }
    


    //- - - - - - - - - - - - - - - GRAPH ALL READINGS - - - - - - - - - - - - - - - - - 
    int k;
    // High when clicked, low when not clicked
    boolean mark_phase;
    int x,x1;  // current possition, and next possition
    x       = 0;
    x1      = 0;
    long first_value = 0, last_value = 0;
    showLog();
    String encoding_text;
    encoding_text = "(E)ncoding:";
    if ( encoding_type == ENCODING_PULSE_POSITION) {
      encoding_text += "PULSE POSITION";
    }
    if ( encoding_type == ENCODING_MANCHESTER) {
      encoding_text += "MANCHESTER";
    }
    drawText(encoding_text, CENTER, fontSettings, color_dark_gray, 
              POSITION_CONFIGURATION_ENCODING, height - 15);

    String input_text;
    input_text = "(I)nput active:"; 
    if ( input_type == INPUT_ACTIVE_HIGH) {
      input_text += "HIGH";
    }
    else {
      input_text += "LOW";
    }
    drawText(input_text, CENTER, fontSettings, color_dark_gray, 
            POSITION_CONFIGURATION_INPUT, height - 15);

    drawText("(+-)Readings: "+number_of_readings, CENTER, fontSettings, color_dark_gray, 
               POSITION_CONFIGURATION_READINGS, height - 15);

    drawText("(T)olerance: "+error_tolerance+"%", CENTER, fontSettings, color_dark_gray, 
               POSITION_CONFIGURATION_TOLERANCE, height - 15);


    String name_of_port = "(P)ort: ";

    if (selected_port > -1) {
      name_of_port += portNames[selected_port];
    } else {
      name_of_port += "NOT FOUND";
    }
    drawText(name_of_port, CENTER, fontSettings, color_dark_gray, 
              POSITION_CONFIGURATION_PORT, height - 15);

    
      
      if (logging_data) {        
        fill(255, 0, 0);
        if (millis()/800 % 2 == 0) {
          drawText("Logging data", CENTER, fontSettings, color_red, width/2, height - 50 - 30);          
        }
        fill(color_black);
      }
    // Show the position and duration of the interval under the mouse, or the help text
    current_mouse_interval = -1;
    if (performed_readings > 2 && mouseY > FIRST_GRAPH_POSITION && mouseY < FIRST_GRAPH_POSITION + GRAPH_HEIGHT) {
      current_mouse_interval = getSequencePosition(readings,0,performed_readings-1);
    }
    else if (found_sequence && mouseY > SECOND_GRAPH_POSITION && mouseY < SECOND_GRAPH_POSITION + GRAPH_HEIGHT) {
      current_mouse_interval = getSequencePosition(readings,begin_sequence_pos,end_sequence_pos+1);
    }
    else if (readings_saved && mouseY > THIRD_GRAPH_POSITION && mouseY < THIRD_GRAPH_POSITION + GRAPH_HEIGHT) {
      current_mouse_interval = getSequencePosition(saved_readings,saved_begin_sequence_pos,saved_end_sequence_pos+1);
    }
    else {
      drawText("(G)enerate code       (A)nalyse sequence       (L)og data       (R)ead data       (S)ave sequence", CENTER, fontSettings, color_dark_gray, width/2, height - 50);
    }
    // Step 1 - Show the readings in microseconds 
    if (performed_readings > 2) {
      first_value = readings[0];
      // The graph spans readings[0] to readings[performed_readings-2]. The last reading is drawn
      // past the right margin.
      last_value  = readings[performed_readings-2];
      
      mark_phase = false;
      for (k = 0; k < performed_readings-1; k++) {   
        mark_phase = !mark_phase;
        x  = (int)map(readings[k]  , first_value, last_value, GRAPH_MARGIN, width - GRAPH_MARGIN);      
        x1 = (int)map(readings[k+1], first_value, last_value, GRAPH_MARGIN, width - GRAPH_MARGIN);      
        if ( k >= begin_sequence_pos && k <= end_sequence_pos) { 
          stroke(color_red);
        }
        else {
          stroke(color_light_blue);
        }            
        line(x,FIRST_GRAPH_POSITION, x, FIRST_GRAPH_POSITION + GRAPH_HEIGHT); // HIGH Flag
        if (mark_phase) {                  
          line(x,FIRST_GRAPH_POSITION, x1, FIRST_GRAPH_POSITION); // HIGH line
        } else {
          line(x,FIRST_GRAPH_POSITION + GRAPH_HEIGHT, x1, FIRST_GRAPH_POSITION + GRAPH_HEIGHT); // LOW  line
        }        
      }

      line(x1, FIRST_GRAPH_POSITION, x1, FIRST_GRAPH_POSITION + GRAPH_HEIGHT); // LOW flag
      stroke(color_light_blue);            
      x  = (int)map(readings[begin_sequence_pos], first_value, last_value, GRAPH_MARGIN, width - GRAPH_MARGIN);      
      x1 = (int)map(readings[end_sequence_pos],  first_value, last_value, GRAPH_MARGIN, width - GRAPH_MARGIN); 
      drawCaption("sequence",x,x1,FIRST_GRAPH_POSITION + GRAPH_HEIGHT + 10,6);
      x = x1;
      x1 = (int)map(readings[end_sequence_pos+1],  first_value, last_value, GRAPH_MARGIN, width - GRAPH_MARGIN); 
      drawCaption("break",x,x1,FIRST_GRAPH_POSITION + GRAPH_HEIGHT + 10,6);
      
      
    }
    
    // Step 2 - Show the graph for the identified sequence
    if (found_sequence) {
      begin_sequence_time = readings[begin_sequence_pos];
      end_sequence_time   = readings[end_sequence_pos];
  
      // The phase is set from the parity of the start index, so marks at even indexes are still
      // drawn HIGH in the zoomed graph.
      if (begin_sequence_pos % 2 == 0) {
        mark_phase = false;
      }
      else {
        mark_phase = true;
      }
      for (k = begin_sequence_pos; k < end_sequence_pos; k++) {   
        mark_phase = !mark_phase;
        x  = (int)map(readings[k]  , begin_sequence_time, end_sequence_time, GRAPH_MARGIN, width - GRAPH_MARGIN);      
        x1 = (int)map(readings[k+1], begin_sequence_time, end_sequence_time, GRAPH_MARGIN, width - GRAPH_MARGIN);      
        if ( k >= begin_bits_pos && k <= end_bits_pos) {       
          stroke(50,150,50);
        }
        else {
          stroke(0,0,200);
        }            
        
        line(x,SECOND_GRAPH_POSITION, x, SECOND_GRAPH_POSITION + GRAPH_HEIGHT); // HIGH Flag
        if (mark_phase) {                  
          line(x,SECOND_GRAPH_POSITION, x1, SECOND_GRAPH_POSITION); // HIGH line
        } else {
          line(x,SECOND_GRAPH_POSITION + GRAPH_HEIGHT, x1, SECOND_GRAPH_POSITION + GRAPH_HEIGHT); // LOW  line
        }        
      }
      line(x1, SECOND_GRAPH_POSITION, x1, SECOND_GRAPH_POSITION+GRAPH_HEIGHT); // LOW flag
      if ( begin_bits_pos > -1 && end_bits_pos > -1 && begin_bits_pos < end_bits_pos) {
        // The start is mapped using last_value as the end, not end_sequence_time. Since
        // readings[begin_sequence_pos] equals begin_sequence_time, the result is still
        // GRAPH_MARGIN.
        x  = (int)map(readings[begin_sequence_pos], begin_sequence_time, last_value, GRAPH_MARGIN, width - GRAPH_MARGIN);      
        x1 = (int) map(readings[begin_bits_pos],  begin_sequence_time, end_sequence_time, GRAPH_MARGIN, width - GRAPH_MARGIN); 
        drawCaption("header",x,x1,SECOND_GRAPH_POSITION + GRAPH_HEIGHT + 10,6);
        x = x1;        
        x1 = (int) map(readings[end_bits_pos+1],  begin_sequence_time, end_sequence_time, GRAPH_MARGIN, width - GRAPH_MARGIN);       
        drawCaption("bits",x,x1,SECOND_GRAPH_POSITION + GRAPH_HEIGHT + 10,6);
        x = x1;
        x1 = (int) map(readings[end_sequence_pos],  begin_sequence_time, end_sequence_time, GRAPH_MARGIN, width - GRAPH_MARGIN);       
        drawCaption("ending",x,x1,SECOND_GRAPH_POSITION + GRAPH_HEIGHT + 10,6);
      }
    }
    
      
    // Step 3 - Show the sequence saved using the SAVE command, only for visual comparison
    // with the current readings.
    if ( readings_saved ) {
      long saved_start_value = saved_readings[saved_begin_sequence_pos];
      long saved_end_marker  = saved_readings[saved_end_sequence_pos]; // end TIME of the last value 
      // Both saved end values read the same slot, and only saved_end_value is used for scaling.
      long saved_end_value   = saved_readings[saved_end_sequence_pos]; 
      
      if (saved_begin_sequence_pos % 2 == 0) {
        mark_phase = false;
      }
      else {
        mark_phase = true;
      }
        
      stroke(color_dark_gray);   
       for (k = saved_begin_sequence_pos; k < saved_end_sequence_pos; k++) {   
        mark_phase = !mark_phase;
        x  = (int)map(saved_readings[k]  , saved_start_value, saved_end_value, GRAPH_MARGIN, width - GRAPH_MARGIN);      
        x1 = (int)map(saved_readings[k+1], saved_start_value, saved_end_value, GRAPH_MARGIN, width - GRAPH_MARGIN);   
        line(x,THIRD_GRAPH_POSITION, x, THIRD_GRAPH_POSITION + GRAPH_HEIGHT); // HIGH Flag
        
        if (mark_phase) {                  
          line(x,THIRD_GRAPH_POSITION, x1, THIRD_GRAPH_POSITION); // HIGH line
        } else {          
          line(x,THIRD_GRAPH_POSITION + GRAPH_HEIGHT, x1, THIRD_GRAPH_POSITION + GRAPH_HEIGHT); // LOW  line
        }        
      }
      line(x1, THIRD_GRAPH_POSITION, x1, THIRD_GRAPH_POSITION + GRAPH_HEIGHT); // LOW flag
    }
  }
   
  public char toupper(char c) {
    // This shifts ASCII a–z to A–Z and leaves other characters unchanged.
    if (c >= 'a' && c <= 'z')
      return (char)(c + 'A' - 'a');
    return c;
  }
  
  
  public void saveCurrentSequence() {
    int k;       
    if ( performed_readings > 0) { 
      println("Saving current sequence");
      readings_saved = true;      
      saved_begin_sequence_pos = begin_sequence_pos;
      saved_end_sequence_pos   = end_sequence_pos;
      // Only the first performed_readings values are copied. Older saved data beyond that count
      // stays in the array but is never drawn.
      for (k = 0; k < performed_readings; k++) 
      {
        saved_readings[k] = readings[k];  
      }       
    }
  }
  
  public void keyPressed() {
      if (toupper(key) == KEY_GENERATE_CODE)
       {        
          printLibraryHeader();
       }
     
       if ( toupper(key)==KEY_SAVE_SEQUENCE) 
       {          
          saveCurrentSequence();       
       }
           
       if ( toupper(key)==KEY_ANALIZE_SEQUENCE )
       {
         decodeSequence(false);
       }
       
       if (toupper(key) == KEY_LOG_DATA) {
        if (logging_data == false) {
          logging_data = true;
          output = createWriter("log.txt"); 
        }
        else {
          logging_data = false;
          output.flush(); // Write the remaining data
          output.close(); // Finish the file
        }
      }  
       
      if (toupper(key) == KEY_CHANGE_ENCODING) {
        encoding_type = (encoding_type + 1) % 2;      
      }       
      
      if (toupper(key)==KEY_READ_DATA ) {
        reading_data = true;
      }
      
      if (toupper(key)==KEY_CHANGE_INPUT ) {
        input_type = (byte) ((input_type + 1) % 2);      
      } 
      
      if (key=='+' && number_of_readings < MAX_READINGS) {
        // Steps of 2 keep the count even whenever it starts even, so readings pair up as mark and
        // gap. The check happens before the step, so with the default of 300 the count stops
        // exactly at MAX_READINGS.
        number_of_readings+=2;
      }
      
      if (key=='-' && number_of_readings > MIN_READINGS) {
        number_of_readings-=2;
      }      

      if (toupper(key) == KEY_CHANGE_TOLERANCE ) {
        if (error_tolerance < MAX_TOLERANCE) {
          error_tolerance++;
        } 
        else {
          error_tolerance = MIN_TOLERANCE;
        }
      }      
      
      if (toupper(key) == KEY_CHANGE_PORT && portNames.length > 0) {
        selected_port = (selected_port + 1) % portNames.length;
      }


  }
  
  public boolean mouseIsInside(int center_x, int center_y, int size_x, int size_y) {
    if ( mouseX > center_x - size_x &&
         mouseX < center_x + size_x &&
         mouseY > center_y - size_y &&
         mouseY < center_y + size_y ) 
    {
      return true;
    }
    return false;
  }
  

  public void mousePressed() {  
    
    
    if ( mouseIsInside(POSITION_CONFIGURATION_ENCODING,height-15,140, SETTINGS_TEXT_SIZE) ) {
      encoding_type = (encoding_type + 1) % 2;      
    } else
    if ( mouseIsInside(POSITION_CONFIGURATION_INPUT,height-15,80, SETTINGS_TEXT_SIZE) ) {
      input_type = (byte) ((input_type + 1) % 2);      
    } else
    if ( mouseIsInside(POSITION_CONFIGURATION_READINGS,height-15,80, SETTINGS_TEXT_SIZE) ) {
       // Right click adds readings and left click removes them. The limits leave a margin of 10,
       // so one more step can never pass MIN_READINGS or MAX_READINGS.
       if (mouseButton == RIGHT && number_of_readings < MAX_READINGS-10) {
         number_of_readings+=10;
       }
       if (mouseButton == LEFT  && number_of_readings > MIN_READINGS+10) {
         number_of_readings-=10;
       }        
    } else
    if ( mouseIsInside(POSITION_CONFIGURATION_TOLERANCE,height-15,80, SETTINGS_TEXT_SIZE) ) {
       if (mouseButton == RIGHT && error_tolerance < MAX_TOLERANCE   ) {
         error_tolerance+=1;
       }
       if (mouseButton == LEFT  && error_tolerance > MIN_TOLERANCE) {
         error_tolerance-=1;
       }              
    } else
    if ( mouseIsInside(POSITION_CONFIGURATION_PORT,height-15,50, SETTINGS_TEXT_SIZE) ) {      
      if (portNames.length > 0) {
        selected_port = (selected_port + 1) % portNames.length;    
      }
    }    

    // If any of the timing sequences are selected note the positions
    if (mouseButton == LEFT) {
      if (current_mouse_interval > -1) {
        if (mouseY > FIRST_GRAPH_POSITION && mouseY < FIRST_GRAPH_POSITION + GRAPH_HEIGHT) {
          begin_sequence_pos = current_mouse_interval;
        }
        if (mouseY > SECOND_GRAPH_POSITION && mouseY < SECOND_GRAPH_POSITION + GRAPH_HEIGHT) {
          begin_bits_pos= current_mouse_interval;
        }
      }
    }
    else if (mouseButton == RIGHT) {
      // The right button selects the end positions
      if (current_mouse_interval > 0) {
        if (mouseY > FIRST_GRAPH_POSITION && mouseY < FIRST_GRAPH_POSITION + GRAPH_HEIGHT) {
          // The end positions are stored one interval before the clicked one, so the clicked
          // interval itself falls outside the range. The first interval has none before it.
          end_sequence_pos = current_mouse_interval - 1;
        }
        if (mouseY > SECOND_GRAPH_POSITION && mouseY < SECOND_GRAPH_POSITION + GRAPH_HEIGHT) {
          end_bits_pos= current_mouse_interval - 1;
        }        
      }
    }   
    // found_sequence becomes true only when the range is valid. A click that breaks the range does
    // not clear it.
    if (begin_sequence_pos > -1 && end_sequence_pos > -1 && begin_sequence_pos < end_sequence_pos) {
      found_sequence = true;
    }
  }
  
   static public void main(String args[]) {
     String[] processing_args = {"--bgcolor=#F0F0F0", "SequenceDecoder"};
     PApplet.main(processing_args);
   }
}
