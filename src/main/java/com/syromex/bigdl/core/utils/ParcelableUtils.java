package com.syromex.bigdl.core.utils;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.util.List;

/**
 * Parcel helpers for nullable boxed fields, booleans and lists of plain objects. The read*
 * methods for boxed types decode what {@link Parcel#writeValue(Object)} wrote: a type tag
 * followed by the value, or the null tag, so a null field comes back as null.
 */
public final class ParcelableUtils {

    /**
     * Writes and reads one list element. Both sides must agree on the fields and their order.
     */
    public interface WriterReader<T> {
        void writeValueToParcel(@NonNull Parcel dest, @Nullable T value);

        @Nullable
        T readValueFromParcel(@NonNull Parcel source);
    }

    private ParcelableUtils() { }

    @Nullable
    public static Integer readInteger(@NonNull Parcel in) {
        return (Integer) readValue(in);
    }

    @Nullable
    public static Long readLong(@NonNull Parcel in) {
        return (Long) readValue(in);
    }

    @Nullable
    public static Float readFloat(@NonNull Parcel in) {
        return (Float) readValue(in);
    }

    @Nullable
    public static Double readDouble(@NonNull Parcel in) {
        return (Double) readValue(in);
    }

    /**
     * BigDecimal has no tag of its own, so writeValue stores it as Serializable.
     */
    @Nullable
    public static BigDecimal readBigDecimal(@NonNull Parcel in) {
        return (BigDecimal) readValue(in);
    }

    /**
     * Parcel has no boolean of its own before API 29; one int per flag is the simplest form that
     * readBool reads back.
     */
    public static void writeBool(@NonNull Parcel out, boolean value) {
        out.writeInt(value ? 1 : 0);
    }

    public static boolean readBool(@NonNull Parcel in) {
        return in.readInt() != 0;
    }

    /**
     * Writes the size, then each element through the writer. A null list is written as size -1.
     */
    public static <T> void writeList(@NonNull Parcel out, @Nullable List<T> list,
                                     @NonNull WriterReader<T> writer) {
        if (list == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(list.size());
        for (T item : list) {
            writer.writeValueToParcel(out, item);
        }
    }

    /**
     * Appends the elements written by {@link #writeList} to the given list; a list written as
     * null adds nothing.
     */
    public static <T> void readList(@NonNull Parcel in, @NonNull List<T> list,
                                    @NonNull WriterReader<T> reader) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            list.add(reader.readValueFromParcel(in));
        }
    }

    private static Object readValue(Parcel in) {
        // Only framework and java.* types are read here, so this class's loader finds them all.
        return in.readValue(ParcelableUtils.class.getClassLoader());
    }

    /**
     * Packs up to 32 booleans into one int, one bit each. The writer is chained:
     * {@code writer().writeFlag(a, 0).writeFlag(b, 1).getValue()}, and
     * {@code reader(value).readFlag(1)} gives b back.
     */
    public static final class BooleanPack {
        private int value;

        private BooleanPack(int value) {
            this.value = value;
        }

        public static BooleanPack reader(int value) {
            return new BooleanPack(value);
        }

        public static BooleanPack writer() {
            return new BooleanPack(0);
        }

        public boolean readFlag(int bit) {
            return (value & (1 << bit)) != 0;
        }

        public BooleanPack writeFlag(boolean flag, int bit) {
            if (flag) {
                value |= 1 << bit;
            } else {
                value &= ~(1 << bit);
            }
            return this;
        }

        public int getValue() {
            return value;
        }
    }
}
