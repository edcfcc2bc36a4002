/*
 * Stores one RightsRecord per content URI as an app-private file named from the URL-encoded URI.
 * Each file holds a 16-byte IV followed by AES/CBC ciphertext of an object stream with a fixed
 * field order, and readRights must mirror saveRights exactly. The key comes from the ANDROID_ID
 * and the package name, so reading and writing agree only on the same device and app. Saving and
 * loading are serialised on one static lock.
 */
package jp.co.ixnerex.drm.android;

import android.content.Context;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ixnerex.toolbox.net.TbUrlEncoder;

import org.joda.time.DateTime;
import org.joda.time.Period;

final class RightsStore {

    private Context context;
    
    /**
     * Also identifies the files that deleteAllRights removes.
     */
    private static String fileSuffix = ".rights";
    
    /**
     * Static because callers create a new RightsStore for each operation, so an instance lock
     * would not order them.
     */
    private static final Object LOCK = new Object();
    
    RightsStore(Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * Hashes the ANDROID_ID with SHA-256 into 32 bytes, which gives an AES-256 key. It then folds
     * the package name into an int seed and XORs each byte with the top byte of a sequence stepped
     * from that seed. The result is deterministic, which both readRights and saveRights depend on.
     */
    private byte[] deriveKey() {
        final String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digest = md.digest(androidId.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        
        final String pkgName = this.context.getApplicationContext().getPackageName();
        int seed = 0;
        for (int i = 0; i < pkgName.length(); i++) {
            // Adds each char's low 8 bits into the seed's low byte, plus the seed rotated left by
            // 8.
            seed = (((seed & 0xff) + (pkgName.charAt(i) & 0xff)) & 0xff) + Integer.rotateLeft(seed, 8);
        }
        
        for (int i = 0; i < digest.length; i++) {
            // Wraps at 32 bits like any Java int; >> 24 keeps bits 24–31 for the XOR.
            seed = (seed * 5437771) + 23;
            digest[i] ^= (seed >> 24);
        }
        
        return digest;
    }

    /**
     * The same URI always maps to the same file, so saving again overwrites the earlier record.
     */
    private static String fileName(final String contentUri) {
        String encoded = TbUrlEncoder.UTF8.encode(contentUri);
        return encoded + fileSuffix;
    }

    /**
     * 保存される権利情報。
     */
    static final class RightsRecord {
        private byte[] payload;
        /**
         * Null means isValid imposes no count limit.
         */
        private Integer remainingCount;
        private DateTime notBefore;
        private DateTime expiry;
        /**
         * Start of the duration window; saveRights calls getMillis on it, so it must be set before
         * saving.
         */
        private DateTime baseTime;
        private Period duration;
        
        final void setRemainingCount(final Integer remainingCount) {
            this.remainingCount = remainingCount;
        }
        final void setNotBefore(final DateTime notBefore) {
            this.notBefore = notBefore;
        }
        final void setDuration(final Period duration) {
            this.duration = duration;
        }
        final void setPayload(final byte[] payload) {
            this.payload = payload;
        }
        /**
         * Checks count, not-before, expiry and then the duration window in that order. Example: a
         * duration of P7D with baseTime ten days ago makes baseTime+7d lie in the past, so the
         * result is false.
         */
        final boolean isValid() {
            if ((this.remainingCount != null) && (this.remainingCount <= 0)) {
                return false;
            } else if ((this.notBefore != null) && this.notBefore.isAfterNow()) {
                return false;
            } else if ((this.expiry != null) && this.expiry.isBeforeNow()) {
                return false;
            } else if (this.duration != null) {
                if (this.baseTime.isAfterNow()) {
                    return false;
                } else if (this.baseTime.plus(this.duration).isBeforeNow()) {
                    return false;
                }
                
            }
            return true;
        }
        /**
         * Returns the later of notBefore and baseTime, counting baseTime only when a duration is
         * set; null when neither applies.
         */
        final DateTime getEffectiveStart() {
            DateTime nbt = this.notBefore;
            DateTime base = (this.duration == null) ? null : this.baseTime;
            
            if (nbt == null) {
                return base;
            } else if (base == null) {
                return nbt;
            } else {
                return nbt.isBefore(base) ? base : nbt;
            }
        }
        final void setExpiry(final DateTime expiry) {
            this.expiry = expiry;
        }
        /**
         * Returns the earlier of expiry and baseTime+duration; null when neither is set.
         */
        final DateTime getEffectiveEnd() {
            DateTime expiry = this.expiry;
            DateTime dt = (this.duration == null) ? null : this.baseTime.plus(this.duration);
            
            if (expiry == null) {
                return dt;
            } else if (dt == null) {
                return expiry;
            } else {
                return expiry.isBefore(dt) ? expiry : dt;
            }
        }
        final void setBaseTime(final DateTime baseTime) {
            this.baseTime = baseTime;
        }
        final byte[] getPayload() {
            return this.payload;
        }
        final Integer getRemainingCount() {
            return this.remainingCount;
        }
        final Date getNotBeforeDate() {
            return (this.notBefore == null) ? null : this.notBefore.toDate();
        }
        final DateTime getNotBefore() {
            return this.notBefore;
        }
        final Date getExpiryDate() {
            return (this.expiry == null) ? null : this.expiry.toDate();
        }
        final DateTime getExpiry() {
            return this.expiry;
        }
        final DateTime getBaseTime() {
            return this.baseTime;
        }
        final Period getDuration() {
            return this.duration;
        }
    }
    
    /**
     * Fails with FileNotFoundException, an IOException, when no file exists for the URI. -1
     * decodes to null for count, notBefore and expiry; baseTime has no such marker.
     */
    private RightsRecord readRights(final String contentUri) throws IOException {
        FileInputStream fis = this.context.openFileInput(fileName(contentUri)) ;
        
        // 先頭16バイトのIVを読み込み、復号用のCipherを準備する。
        Cipher cipher;
        try {
            byte[] ivBytes = new byte[16];
            // Consuming the IV first leaves the stream positioned at the ciphertext for
            // CipherInputStream.
            fis.read(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
           
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(this.deriveKey(), "AES"), iv);
            
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        
        CipherInputStream cis = new CipherInputStream(fis, cipher);

        // 残りをObjectInputStreamでデシリアライズ。
        ObjectInputStream ois = new ObjectInputStream(cis);
        
        RightsRecord result = new RightsRecord();
        try {
            result.setPayload((byte[])ois.readObject());
            
            int cnt = ois.readInt();
            result.setRemainingCount(cnt != -1 ? cnt : null);
            
            long start = ois.readLong();
            result.setNotBefore(start != -1 ? new DateTime(start) : null);

            long end = ois.readLong();
            result.setExpiry(end != -1 ? new DateTime(end) : null);

            long base = ois.readLong();
            result.setBaseTime(new DateTime(base));

            String duration = (String)ois.readObject();
            result.setDuration(duration != null ? new Period(duration) : null);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        
        // Closing the object stream also closes the cipher and file streams beneath it.
        ois.close();
        
        return result;
    }

    final synchronized void deleteAllRights() {
        for (final String name : this.context.fileList()) {
            if (name.endsWith(fileSuffix)) {
                this.context.deleteFile(name);
            }
        }
    }
    
    /**
     * Initialising without an IV lets the cipher generate one, which is written in the clear so
     * readRights can recover it.
     */
    final void saveRights(final String contentUri, final RightsRecord record) throws IOException {
        synchronized (LOCK) {

        FileOutputStream fos = this.context.openFileOutput(fileName(contentUri), Context.MODE_PRIVATE);
        
        // 暗号化用のCipherを準備し、IVを先頭に書き出す。
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.deriveKey(), "AES"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        
        fos.write(cipher.getIV());

        // 残りをObjectOutputStreamでシリアライズ。
        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        ObjectOutputStream oos = new ObjectOutputStream(cos);

        oos.writeObject(record.getPayload());
        // Null values are written as -1, or as a null string for the duration, matching the
        // decoding in readRights.
        oos.writeInt(record.getRemainingCount() != null ? record.getRemainingCount() : -1);
        oos.writeLong(record.getNotBefore() != null ? record.getNotBefore().getMillis() : -1);
        oos.writeLong(record.getExpiry() != null ? record.getExpiry().getMillis() : -1);
        oos.writeLong(record.getBaseTime().getMillis());
        oos.writeObject(record.getDuration() != null ? record.getDuration().toString() : null);
        // Closing flushes the final padded block through CipherOutputStream; without it the last
        // block would be missing.
        oos.close();
        
        fos.close();
        
        }
    }
    
    /**
     * @return 削除されたか否か
     */
    final synchronized boolean deleteRights(final String contentUri) {
        // Returns false when no file exists for that URI.
        return this.context.deleteFile(fileName(contentUri));
    }
    
    /**
     * Reads under the shared lock so a record is never read while saveRights is rewriting it.
     */
    final RightsRecord loadRights(final String contentUri) throws IOException {
        RightsRecord record;
        
        synchronized (LOCK) {

        record = this.readRights(contentUri);
            
        }
        
        return record;
    }
    
}
