/*
 * Walks a raw advertisement one AD structure at a time and keeps two things. The first is every
 * service UUID from the 16-, 32- and 128-bit lists, widened to full UUIDs. The second is the data
 * of the last manufacturer-specific structure. Structures of any other type are stepped over by
 * their length.
 */
package cn.net.zalvotia.pabulumlibrary.scandecoder;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * An LE advertisement read from its AD structures (length, type, data).
 */
public class ScanRecord {
    private static final int TYPE_UUID16_PARTIAL = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_PARTIAL = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_PARTIAL = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    /**
     * Low half of the Bluetooth base UUID; a short UUID goes into the high half as
     * 0000xxxx-0000-1000.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private final List<ParcelUuid> serviceUuids = new ArrayList<>();
    private byte[] manufacturerSpecificData;

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        ScanRecord record = new ScanRecord();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            // The length byte counts the type byte plus the data. So for 03 03 B0 FF the data is
            // B0 FF, and the next structure starts 4 bytes on.
            int length = scanRecord[i] & 0xFF;
            // A length of 0 ends the record (the rest is padding), as does a cut-off structure.
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            switch (type) {
                case TYPE_UUID16_PARTIAL:
                case TYPE_UUID16:
                    record.addUuids(data, 2);
                    break;
                case TYPE_UUID32_PARTIAL:
                case TYPE_UUID32:
                    record.addUuids(data, 4);
                    break;
                case TYPE_UUID128_PARTIAL:
                case TYPE_UUID128:
                    record.addUuids(data, 16);
                    break;
                case TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // A later manufacturer-specific structure replaces an earlier one.
                    record.manufacturerSpecificData = data;
                    break;
            }
            i += length + 1;
        }
        return record;
    }

    private void addUuids(byte[] data, int size) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // A trailing fragment shorter than size is ignored.
        for (int off = 0; off + size <= data.length; off += size) {
            UUID uuid;
            if (size == 16) {
                long lsb = buffer.getLong(off);
                // The 16 bytes are little-endian, so the first eight hold the least significant
                // half and the last eight the most significant.
                uuid = new UUID(buffer.getLong(off + 8), lsb);
            } else {
                long shortUuid = size == 2 ? buffer.getShort(off) & 0xFFFFL : buffer.getInt(off) & 0xFFFFFFFFL;
                // E.g. B0 FF read little-endian is 0xFFB0, which gives
                // 0000ffb0-0000-1000-8000-00805f9b34fb.
                uuid = new UUID((shortUuid << 32) | 0x1000L, BASE_UUID_LSB);
            }
            serviceUuids.add(new ParcelUuid(uuid));
        }
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }
}
