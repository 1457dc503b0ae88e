/*
 * Static helpers: random numbers and shuffles, key-state flag words, integer tables decoded from
 * resource blobs, and text wrapping to a pixel width. buildFlags picks per-bit builders by
 * GameCanvas2.keyMapMode, and each builder queries keys through testFlag. flagsToKey and
 * lowestBitIndex then reduce the resulting flag word to one code or index. All randomness comes
 * from one shared Random through nextNonNegative.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class ArrayUtil
{
  /**
   * Shared by every random helper here, so results depend on the order of calls across the
   * program.
   */
  private static Random random = new Random();
  public static byte defaultMode = 1;
  
  /**
   * Shuffles 0..count-1 rounds times by swapping each slot with a random one, then returns the
   * first resultLength entries, all distinct. A resultLength above count makes arraycopy throw.
   */
  public static int[] randomPermutation(int count, int rounds, int resultLength)
  {
    int[] deck = new int[count];
    for (int j = 0; j < count; j++) {
      deck[j] = j;
    }
    for (int i = 0; i < rounds; i++) {
      for (int k = 0; k < count; k++)
      {
        int swapIndex = nextNonNegative() % count;
        int tmp = deck[swapIndex];
        deck[swapIndex] = deck[k];
        deck[k] = tmp;
      }
    }
    int[] picked = new int[resultLength];
    System.arraycopy(deck, 0, picked, 0, resultLength);
    return picked;
  }
  
  /**
   * Fixed priority: bits 0x100 through 0x20000 give 48 through 57 in rising order, then 0x40000
   * gives 42 and 0x80000 gives 35, then 0x4, 0x8, 0x1, 0x2 give 2, 5, 1, 6; with none of these
   * set, -1. Example: 0x600 gives 49.
   */
  public static int flagsToKey(int bits)
  {
    if ((bits & 0x100) != 0) {
      return 48;
    }
    if ((bits & 0x200) != 0) {
      return 49;
    }
    if ((bits & 0x400) != 0) {
      return 50;
    }
    if ((bits & 0x800) != 0) {
      return 51;
    }
    if ((bits & 0x1000) != 0) {
      return 52;
    }
    if ((bits & 0x2000) != 0) {
      return 53;
    }
    if ((bits & 0x4000) != 0) {
      return 54;
    }
    if ((bits & 0x8000) != 0) {
      return 55;
    }
    if ((bits & 0x10000) != 0) {
      return 56;
    }
    if ((bits & 0x20000) != 0) {
      return 57;
    }
    if ((bits & 0x40000) != 0) {
      return 42;
    }
    if ((bits & 0x80000) != 0) {
      return 35;
    }
    if ((bits & 0x4) != 0) {
      return 2;
    }
    if ((bits & 0x8) != 0) {
      return 5;
    }
    if ((bits & 0x1) != 0) {
      return 1;
    }
    if ((bits & 0x2) != 0) {
      return 6;
    }
    return -1;
  }
  
  /**
   * Inclusive at both ends and needs min <= max, since max + 1 - min is the modulus. Example: (1,
   * 31) gives 1 + n % 31, so 1 to 31.
   */
  public static int randomInRange(int min, int max)
  {
    if (min == max) {
      return min;
    }
    return min + nextNonNegative() % (max + 1 - min);
  }
  
  /**
   * The unsigned shift clears the sign bit, so a caller's % never goes negative.
   */
  public static int nextNonNegative()
  {
    return random.nextInt() >>> 1;
  }
  
  /**
   * Encodings: 0 is an unsigned byte; 1 is a signed byte plus 128 (0xFB gives -5 + 128 = 123); 2
   * is a big-endian int from four bytes (00 00 01 2C gives 300); 3 is a signed byte plus 256 plus
   * baseOffset. Other types read nothing and return 0.
   */
  private static int readCompressedValue(InputStream in, byte type, int baseOffset)
  {
    int result = 0;
    try
    {
      switch (type)
      {
        case 0: 
          result = in.read();
          break;
        case 1: 
          result = (byte)in.read();
          result += 128;
          break;
        case 2: 
          result = in.read();
          for (int i = 0; i < 3; i++) {
            result = result << 8 | in.read();
          }
          break;
        case 3: 
          result = (byte)in.read();
          result += 256 + baseOffset;
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Blob layout: a header byte, then a 4-byte length base and then a 4-byte value base (each only
   * for encoding 3), then the outer length, then values. When type is not 0, each row is a length
   * followed by its values. Returns int[] for type 0, else int[][]. After an exception it returns
   * whatever was filled, or null.
   */
  public static Object decodeTable(byte type, int blobId)
  {
    InputStream in = new ByteArrayInputStream(GameMidlet.canvas.getResourceBytes(blobId));
    int lenBase = 0;
    int valBase = 0;
    int[] flatTable = null;
    int[][] nestedTable = null;
    try
    {
      // header: low two bits encode lengths, next two bits encode values
      byte header = (byte)in.read();
      byte lenEnc = (byte)(header & 0x3);
      // Example: header 0x0D gives lenEnc 1 and valEnc 3.
      byte valEnc = (byte)((header >> 2) & 0x3);
      if (lenEnc == 3) {
        lenBase = readCompressedValue(in, (byte)2, 0);
      }
      if (valEnc == 3) {
        valBase = readCompressedValue(in, (byte)2, 0);
      }
      int outerLen = readCompressedValue(in, lenEnc, lenBase);
      if (type == 0) {
        flatTable = new int[outerLen];
      } else {
        nestedTable = new int[outerLen][];
      }
      for (int i = 0; i < outerLen; i++) {
        if (type == 0) {
          flatTable[i] = readCompressedValue(in, valEnc, valBase);
        } else {
          int innerLen = readCompressedValue(in, lenEnc, lenBase);
          nestedTable[i] = new int[innerLen];
          for (int j = 0; j < innerLen; j++) {
            nestedTable[i][j] = readCompressedValue(in, valEnc, valBase);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return type == 0 ? flatTable : nestedTable;
  }
  
  /**
   * Unlisted keyMapMode values add nothing here. Every mode but 1 then ORs in the secondary bits,
   * which case 6 already includes.
   */
  public static int buildFlags(GameCanvas2 ctx, byte mode)
  {
    int flags = 0;
    switch (GameCanvas2.keyMapMode)
    {
      case 0: 
      case 4: 
      case 5: 
        flags = buildPrimaryFlags(mode);
        break;
      case 1: 
      case 3: 
        flags = buildBaseFlags(mode);
        break;
      case 2: 
        flags = buildExtendedFlags(mode);
        break;
      case 6: 
        flags = buildPrimaryFlags(mode) | buildExtendedFlags(mode) | buildBaseFlags(mode) | buildSecondaryFlags(mode);
        break;
      case 7: 
        flags = buildBaseFlags(mode);
    }
    if (mode != 1) {
      flags |= buildSecondaryFlags(mode);
    }
    return flags;
  }
  
  /**
   * keyMapMode 4 keeps only the first four tests and 5 only the first eight; the last two tests
   * run only when mode is not 1.
   */
  private static int buildPrimaryFlags(byte mode)
  {
    int flags = 0;
    if (testFlag(mode, 65536)) {
      flags = 4;
    }
    if (testFlag(mode, 131072)) {
      flags |= 0x8;
    }
    if (testFlag(mode, 16)) {
      flags |= 0x1000;
    }
    if (testFlag(mode, 64)) {
      flags |= 0x4000;
    }
    if (GameCanvas2.keyMapMode == 4) {
      return flags;
    }
    if (testFlag(mode, 262144)) {
      flags |= 1;
    }
    if (testFlag(mode, 524288)) {
      flags |= 2;
    }
    if (testFlag(mode, 4)) {
      flags |= 0x400;
    }
    if (testFlag(mode, 256)) {
      flags |= 0x10000;
    }
    if (GameCanvas2.keyMapMode == 5) {
      return flags;
    }
    if (mode != 1)
    {
      if (testFlag(mode, 1048576)) {
        flags |= 0x10;
      }
      if (testFlag(mode, 32)) {
        flags |= 0x2000;
      }
    }
    return flags;
  }
  
  /**
   * flagsToKey tests none of these three output bits.
   */
  private static int buildSecondaryFlags(byte mode)
  {
    int flags = 0;
    if (testFlag(mode, 4096)) {
      flags = 1048576;
    }
    if (testFlag(mode, 16777216)) {
      flags |= 0x40;
    }
    if (testFlag(mode, 33554432)) {
      flags |= 0x80;
    }
    return flags;
  }
  
  /**
   * Each key bit 1 through 512 becomes itself shifted left by 8, which is the 0x100 to 0x20000
   * range that flagsToKey maps to 48 to 57. keyMapMode 3 stops after 0x200, 0x400 and 0x800.
   */
  public static int buildBaseFlags(byte mode)
  {
    int flags = 0;
    if (GameCanvas2.keyMapMode == 7)
    {
      if (testFlag(mode, 262144)) {
        flags = 1;
      }
      if (testFlag(mode, 524288)) {
        flags |= 2;
      }
      if (testFlag(mode, 65536)) {
        flags |= 4;
      }
      if (testFlag(mode, 131072)) {
        flags |= 0x8;
      }
      if (testFlag(mode, 1048576)) {
        flags |= 0x10;
      }
    }
    if (testFlag(mode, 2)) {
      flags |= 0x200;
    }
    if (testFlag(mode, 4)) {
      flags |= 0x400;
    }
    if (testFlag(mode, 8)) {
      flags |= 0x800;
    }
    if (GameCanvas2.keyMapMode == 3) {
      return flags;
    }
    if (testFlag(mode, 1)) {
      flags |= 0x100;
    }
    if (testFlag(mode, 16)) {
      flags |= 0x1000;
    }
    if (testFlag(mode, 32)) {
      flags |= 0x2000;
    }
    if (testFlag(mode, 64)) {
      flags |= 0x4000;
    }
    if (testFlag(mode, 128)) {
      flags |= 0x8000;
    }
    if (testFlag(mode, 256)) {
      flags |= 0x10000;
    }
    if (testFlag(mode, 512)) {
      flags |= 0x20000;
    }
    return flags;
  }
  
  /**
   * flagsToKey maps the two extra bits to 42 and 35.
   */
  private static int buildExtendedFlags(byte mode)
  {
    int flags = buildBaseFlags(mode);
    if (testFlag(mode, 2048)) {
      flags |= 0x40000;
    }
    if (testFlag(mode, 1024)) {
      flags |= 0x80000;
    }
    return flags;
  }
  
  /**
   * Any mode other than 0, 1 or 2 makes every test false, so every builder returns 0.
   */
  private static boolean testFlag(byte mode, int bit)
  {
    switch (mode)
    {
      case 0: 
        return GameCanvas2.isKeyBitSet(bit);
      case 1: 
        return GameCanvas2.isKeyBitSet(bit);
      case 2: 
        return GameCanvas2.isKeyDown(bit);
    }
    return false;
  }
  
  /**
   * Index 0 to 9 follows the order flagsToKey uses, so index i matches code 48 + i. Example: 0x600
   * gives 1.
   */
  public static int lowestBitIndex(int flags)
  {
    int bitmask = 256;
    for (int i = 0; i < 10; i++)
    {
      if ((flags & bitmask) != 0) {
        return i;
      }
      bitmask <<= 1;
    }
    return -1;
  }
  
  /**
   * Once the measured width is exceeded, breaks at the last candidate seen. A candidate is a space
   * that is not last and not before '?', '!' or ':', any '@', or a '.' before a letter or digit.
   * With no candidate the text runs past width. Example at one unit per char and width 3: "ab cd"
   * gives "ab" and "cd".
   */
  public static String[] wrapText(Palette color, int width, String line, boolean isGame)
  {
    Vector lines = new Vector();
    int offset = 0;
    int consumed = 0;
    int lastBreak = 0;
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      char next = i == line.length() - 1 ? '\000' : line.charAt(i + 1);
      if (((c == ' ') && (i != line.length() - 1) && (next != '?') && (next != '!') && (next != ':')) || (c == '@') || ((i != line.length() - 1) && (c == '.') && (((next >= 'a') && (next <= 'z')) || ((next >= 'A') && (next <= 'Z')) || (Character.isDigit(next)))))
      {
        lastBreak = i;
      }
      consumed += color.charWidth(c);
      if ((c == '\n') || (!isGame && (c == '_')))
      {
        // Forces a break at this character, whatever the measured width.
        consumed = width + 1;
        lastBreak = i;
      }
      // offset <= lastBreak stops a candidate from an earlier line being reused, and an '@' or '.'
      // that starts the line is no candidate of its own. A candidate at index 0 is never used.
      if ((consumed > width) && (offset <= lastBreak) && (lastBreak != 0) && !((lastBreak == offset) && ((line.charAt(offset) == '@') || (line.charAt(offset) == '.'))))
      {
        int breakCh = line.charAt(lastBreak);
        // '@' and '.' stay at the start of the next line
        int endIdx = breakCh == 64 || breakCh == 46 ? lastBreak-- : lastBreak;
        String wrappedLine = line.substring(offset, endIdx);
        if ((wrappedLine.length() > 0) && (wrappedLine.charAt(wrappedLine.length() - 1) == '\r')) {
          wrappedLine = wrappedLine.substring(0, wrappedLine.length() - 1);
        }
        lines.addElement(wrappedLine);
        // After the decrement, the next piece starts on the '@' or '.'; otherwise the break
        // character itself is dropped. Example: "ab@cd" at width 3 gives "ab" and "@cd".
        offset = lastBreak + 1;
        consumed = 0;
        // The loop increment resumes at offset, so the text after the break is measured again for
        // the new line.
        i = lastBreak;
      }
    }
    // The rest always becomes the last piece, so even an empty line yields one entry.
    lines.addElement(line.substring(offset, line.length()));
    String[] lineArray = new String[lines.size()];
    for (int j = 0; j < lines.size(); j++) {
      lineArray[j] = ((String)lines.elementAt(j));
    }
    return lineArray;
  }
}
