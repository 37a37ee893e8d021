package welsara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The small rules the commands rest on: spans, separator counts and address detection. */
public class RulesTest {
   @Test
   public void durationsShowTheLargestUnits() {
      // 90061000 ms is 1 day (86400000) + 1 hour (3600000) + 1 minute (60000) + 1 second. The
      // second is dropped and units of one are singular.
      assertEquals("1 day, 1 hour, 1 minute", CommandListener.formatDuration(90061000L));
      assertEquals("2 hours, 30 minutes", CommandListener.formatDuration(9000000L));
      assertEquals("45 seconds", CommandListener.formatDuration(45000L));
      assertEquals("none", CommandListener.formatDuration(0L));
   }

   @Test
   public void occurrencesDoNotOverlap() {
      // "aaaa" holds three overlapping "aa", but counting resumes after each match, so the result
      // is 2. Null text counts 0.
      assertEquals(2, DupeIpCommand.countOccurrences("aaaa", "aa"));
      assertEquals(0, DupeIpCommand.countOccurrences(null, "aa"));
   }

   @Test
   public void addressesAreToldFromNames() {
      assertTrue(MessagesConfig.isNamespaced("10.0.0.2"));
      assertTrue(MessagesConfig.isNamespaced("::1"));
      assertFalse(MessagesConfig.isNamespaced("Steve"));
      // An octet of 300 is out of range, so this is not an address.
      assertFalse(MessagesConfig.isNamespaced("10.0.0.300"));
   }
}
