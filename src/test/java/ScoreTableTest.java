/*
 * Checks ScoreTable's order, entry bar and saving, on the record stores of the MIDlet started
 * before the tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ScoreTable rules that the high scores rest on, on the record stores of a running host.
 */
public class ScoreTableTest
{
  @BeforeClass
  public static void host() throws Exception
  {
    GameMIDletTest.start(false);
  }

  static String row(ScoreTable table)
  {
    String text = "";
    // Joins name and value of each entry of table 0 with spaces, so an empty name shows as a
    // double space.
    for (int i = 0; i < table.getColumns(); i++)
      text += table.getName(0, i) + table.getValue(0, i) + " ";
    return text.trim();
  }

  @Test
  public void insertKeepsTheOrderTiesGoAfterAndTheLastMustBeBeaten() throws Exception
  {
    ScoreTable high = new ScoreTable("high", "-", 50, 1, 3, true);
    high.insert(0, "a", 90);
    high.insert(0, "b", 90);
    high.insert(0, "", 60);
    assertEquals("a90 b90  60", row(high));
    // Ties go after, and with all three places full the last 60 is the bar: a score must beat it,
    // so another 60 is dropped.
    assertFalse(high.qualifies(0, 60));
    assertTrue(high.qualifies(0, 61));
    high.insert(0, "c", 60);
    assertEquals("a90 b90  60", row(high));

    ScoreTable low = new ScoreTable("low", "-", 50, 1, 3, false);
    low.insert(0, "a", 10);
    low.insert(0, "b", 30);
    assertEquals("a10 b30 -50", row(low));
    assertFalse(low.qualifies(0, 50));
    assertTrue(low.qualifies(0, 49));
  }

  @Test
  public void savedEntriesAreReadBackAndAnotherLayoutIsRebuilt() throws Exception
  {
    ScoreTable table = new ScoreTable("saved", "-", 0, 1, 3, true);
    table.insert(0, "a", 7);
    table.save();
    // Only the same layout reads the saved entry back; 2 places instead of 3, or the other order,
    // give defaults only.
    assertEquals("a7 -0 -0", row(new ScoreTable("saved", "-", 0, 1, 3, true)));
    assertEquals("-0 -0", row(new ScoreTable("saved", "-", 0, 1, 2, true)));

    table = new ScoreTable("order", "-", 0, 1, 2, true);
    table.insert(0, "a", 7);
    table.save();
    assertEquals("x9 x9", row(new ScoreTable("order", "x", 9, 1, 2, false)));

    // The constructor stores its defaults even without save, so a later table with other defaults
    // reads these back.
    new ScoreTable("fresh", "-", 0, 1, 2, true);
    assertEquals("-0 -0", row(new ScoreTable("fresh", "x", 9, 1, 2, true)));
  }
}
