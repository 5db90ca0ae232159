/*
 * Checks that a client_info answer parsed by MessageParser, built into a "ui" message by
 * MessageBuilder and parsed again yields a SessionLimit with the right byte limit, duration and
 * end time.
 */
package io.left.idatashare.net.message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.left.idatashare.model.SessionLimit;
import io.left.idatashare.model.UsageStats;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    /** The backend's client_info answer, relayed by the sharer as "ui", gives the consumer its limits. */
    @Test
    public void clientInfoRelayedAsUiKeepsARemainderAboveTwoGigabytes() {
        // 3072 MB is 3,221,225,472 bytes, above the int maximum of 2,147,483,647, so the limit
        // survives only as a long; 30 minutes give 1800 s, and the end time is current_time 1000
        // plus 1,800,000 ms.
        UsageStats info = MessageParser.parseDataUsage("{\"message\":{\"user_id\":\"c\",\"remaining_data\":3072,"
                + "\"session_time\":30,\"current_time\":1000,\"data_limit\":4096,\"total_data\":1024}}");
        SessionLimit limit = (SessionLimit) MessageParser.parseMessage(MessageBuilder.buildUiMessage(info));
        assertEquals(3072L * 1024 * 1024, limit.dataLimit);
        assertEquals(1800, limit.timeLimit);
        assertEquals(1000 + 1800 * 1000, limit.endTime);
    }
}
