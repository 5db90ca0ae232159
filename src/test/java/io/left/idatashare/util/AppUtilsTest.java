/*
 * Checks that two app instances derive the same hotspot name, TOTP code and password in one time
 * slot, that TotpGenerator gives fixed SHA1 codes for fixed counters, and that HashPassGen with
 * SHA512 gives a fixed password. The first test plays both roles in one process: values are
 * computed under a Persian default locale, settings are cleared, the sharer's server time message
 * is parsed, and everything is recomputed under the US locale.
 */
package io.left.idatashare.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import io.left.idatashare.hotspot.SsidUtil;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.net.message.MessageParser;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.passgen.impl.HashPassGen;
import io.left.idatashare.util.totp.TotpGenerator;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void twoAppInstancesInOneSlotComputeTheSameSsidAndPassword() {
        // the sharer, on a phone set to Persian
        Locale.setDefault(new Locale("fa", "IR"));
        String ssid = SsidUtil.getHotspotName(context);
        String code = AppUtils.generateTotpCode(context);
        // The same c0ffee42 argument is passed on both sides, so only settings, clock offset and
        // locale differ between them.
        String password = AppUtils.generatePassword(context, "c0ffee42");
        // The server time message, in its string form, is what carries the sharer's clock to the
        // consumer.
        String crc = MessageBuilder.buildServerTimeMessage().toString();

        // the consumer: fresh settings, then the clock offset its sharer's "crc" gives it
        Locale.setDefault(Locale.US);
        // getInstance is called before the static editor is touched, and clear().commit() drops
        // every stored setting synchronously.
        SettingsStore.getInstance(context);
        SettingsStore.editor.clear().commit();
        MessageParser.parseMessage(crc);
        // Switching from a Persian to the US locale means any locale-dependent formatting, such as
        // of digits, in these derivations would break the equality.
        assertEquals(ssid, SsidUtil.getHotspotName(context));
        assertEquals(code, AppUtils.generateTotpCode(context));
        assertEquals(password, AppUtils.generatePassword(context, "c0ffee42"));
    }

    @Test
    public void totpCodesAreRfc6238Sha1Codes() {
        // RFC 6238 appendix B (SHA1, 8 digits, 30 s steps): T = 59, 1111111109, 20000000000
        assertEquals("94287082", TotpGenerator.generateCode("12345678901234567890", 59 / 30));
        assertEquals("07081804", TotpGenerator.generateCode("12345678901234567890", 1111111109L / 30));
        assertEquals("65353130", TotpGenerator.generateCode("12345678901234567890", 20000000000L / 30));
    }

    @Test
    public void sha512PassGenIsSuperGenPass() throws Exception {
        // hashed 12 times: rounds go on past ten until the SuperGenPass rules hold
        assertEquals("h0t6DLxXIE", new HashPassGen("SHA512").generate("14050471", "example.com"));
    }
}
