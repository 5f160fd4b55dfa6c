/*
 * Checks that ProtectLicenseStorageBlob output comes back unchanged from
 * UnprotectLicenseStorageBlob, and that altered, short or null input gives null.
 */
package ai.peldaria.shenai_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LicenseStorageTest {
    private final byte[] licence = "licence: seat 42".getBytes(StandardCharsets.UTF_8);

    @Before
    public void installDeviceKeyStore() {
        // The test JVM has no AndroidKeyStore, so a provider is added before each test; install
        // adds it only once, and its keys stay in memory across tests.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void protectedBlobUnprotectsToTheSameBytes() {
        byte[] blob = ShenaiSdkAndroid.ProtectLicenseStorageBlob(licence);
        // For the 16-byte licence the blob is 2 + 12 + 16 + 16 = 46 bytes, a fixed 30 bytes around
        // a body as long as the input.
        assertEquals(2 + 12 + licence.length + 16, blob.length);
        assertArrayEquals(licence, ShenaiSdkAndroid.UnprotectLicenseStorageBlob(blob));
    }

    @Test
    public void tamperedShortOrNullBlobsGiveNull() {
        byte[] blob = ShenaiSdkAndroid.ProtectLicenseStorageBlob(licence);

        byte[] version = blob.clone();
        version[0] = 2;
        assertNull(ShenaiSdkAndroid.UnprotectLicenseStorageBlob(version));

        byte[] ciphertext = blob.clone();
        // Index 14 is the first byte after the 2 + 12 prefix; flipping one bit there must be
        // refused rather than yield altered bytes.
        ciphertext[2 + 12] ^= 1;
        assertNull(ShenaiSdkAndroid.UnprotectLicenseStorageBlob(ciphertext));

        // 29 bytes is one short of the 30 a blob needs even with an empty body.
        assertNull(ShenaiSdkAndroid.UnprotectLicenseStorageBlob(Arrays.copyOf(blob, 29)));
        assertNull(ShenaiSdkAndroid.UnprotectLicenseStorageBlob(null));
        assertNull(ShenaiSdkAndroid.ProtectLicenseStorageBlob(null));
    }

    @Test
    public void blobsOfTheSameTextDifferYetBothUnprotectUnderTheStoredKey() {
        byte[] first = ShenaiSdkAndroid.ProtectLicenseStorageBlob(licence);
        byte[] second = ShenaiSdkAndroid.ProtectLicenseStorageBlob(licence);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(licence, ShenaiSdkAndroid.UnprotectLicenseStorageBlob(first));
        assertArrayEquals(licence, ShenaiSdkAndroid.UnprotectLicenseStorageBlob(second));
    }
}
