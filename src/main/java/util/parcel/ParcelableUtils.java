/*
 * Turns SafeParcelable objects into marshalled Parcel bytes and back, storing them in Intent
 * extras, Bundle entries or encoded strings. Every write goes through toByteArray or
 * toByteArrayList and every read through fromByteArray or fromByteArrayToList, each using a Parcel
 * from Parcel.obtain that is recycled afterwards. Serializable list variants store an ArrayList
 * with one byte array per element, the others one byte array holding a typed list, so each key
 * must be read by the matching method.
 */
package util.parcel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.Iterator;

import q0.c_2;
import x0.i_2;

@KeepForSdk
public final class ParcelableUtils {

  @Nullable
  @KeepForSdk
  public static <T extends SafeParcelable> T fromIntentExtra(
          @NonNull Intent intent, @NonNull String str, @NonNull Parcelable.Creator<T> creator) {
    byte[] byteArrayExtra = intent.getByteArrayExtra(str);
    // A missing extra yields null instead of an exception; any bytes present must form one whole
    // parcel for this creator.
    if (byteArrayExtra == null) {
      return null;
    }
    return fromByteArray(byteArrayExtra, creator);
  }

  @NonNull
  @KeepForSdk
  public static <T extends SafeParcelable> T fromEncodedString(
          @NonNull String str, @NonNull Parcelable.Creator<T> creator) {
    // c_2.b supplies the bytes; toEncodedString builds its string with c_2.e from toByteArray's
    // output.
    return fromByteArray(c_2.b(str), creator);
  }

  @Deprecated
  @Nullable
  public static <T extends SafeParcelable> ArrayList<T> getParcelableListFromBundleSerializable(
          @NonNull Bundle bundle, @NonNull String str, @NonNull Parcelable.Creator<T> creator) {
    // Each element must be a byte[] from toByteArray, as putParcelableListInBundleSerializable
    // writes; any other element type fails the cast below.
    ArrayList arrayList = (ArrayList) bundle.getSerializable(str);
    if (arrayList == null) {
      return null;
    }
    ArrayList<T> result = new ArrayList<>(arrayList.size());
    int size = arrayList.size();
    for (int i = 0; i < size; i++) {
      result.add(fromByteArray((byte[]) arrayList.get(i), creator));
    }
    return result;
  }

  @Nullable
  @KeepForSdk
  public static <T extends SafeParcelable> ArrayList<T> getParcelableListFromBundle(
          @NonNull Bundle bundle, @NonNull String str, @NonNull Parcelable.Creator<T> creator) {
    // Reads the single-array layout written by putParcelableListInBundle; a missing key gives null
    // through fromByteArrayToList.
    return fromByteArrayToList(bundle.getByteArray(str), creator);
  }

  @Deprecated
  @Nullable
  @KeepForSdk
  public static <T extends SafeParcelable> ArrayList<T> getParcelableListFromIntentSerializable(
          @NonNull Intent intent, @NonNull String str, @NonNull Parcelable.Creator<T> creator) {
    ArrayList arrayList = (ArrayList) intent.getSerializableExtra(str);
    if (arrayList == null) {
      return null;
    }
    ArrayList<T> result = new ArrayList<>(arrayList.size());
    int size = arrayList.size();
    for (int i = 0; i < size; i++) {
      result.add(fromByteArray((byte[]) arrayList.get(i), creator));
    }
    return result;
  }

  @Nullable
  @KeepForSdk
  public static <T extends SafeParcelable> ArrayList<T> getParcelableListFromIntent(
          @NonNull Intent intent, @NonNull String str, @NonNull Parcelable.Creator<T> creator) {
    return fromByteArrayToList(intent.getByteArrayExtra(str), creator);
  }

  @Deprecated
  public static <T extends SafeParcelable> void putParcelableListInBundleSerializable(
          @NonNull Iterable<T> iterable, @NonNull Bundle bundle, @NonNull String str) {
    ArrayList arrayList = new ArrayList();
    Iterator<T> it = iterable.iterator();
    while (it.hasNext()) {
      arrayList.add(toByteArray(it.next()));
    }
    bundle.putSerializable(str, arrayList);
  }

  @KeepForSdk
  public static <T extends SafeParcelable> void putParcelableListInBundle(
          @NonNull Iterable<T> iterable, @NonNull Bundle bundle, @NonNull String str) {
    bundle.putByteArray(str, toByteArrayList(iterable));
  }

  @Deprecated
  @KeepForSdk
  public static <T extends SafeParcelable> void putParcelableListInIntentSerializable(
          @NonNull Iterable<T> iterable, @NonNull Intent intent, @NonNull String str) {
    ArrayList arrayList = new ArrayList();
    Iterator<T> it = iterable.iterator();
    while (it.hasNext()) {
      arrayList.add(toByteArray(it.next()));
    }
    // An ArrayList selects the Serializable overload of putExtra, which
    // getParcelableListFromIntentSerializable reads back with getSerializableExtra.
    intent.putExtra(str, arrayList);
  }

  @KeepForSdk
  public static <T extends SafeParcelable> void putParcelableListInIntent(
          @NonNull Iterable<T> iterable, @NonNull Intent intent, @NonNull String str) {
    intent.putExtra(str, toByteArrayList(iterable));
  }

  @NonNull
  @KeepForSdk
  public static <T extends SafeParcelable> byte[] toByteArray(@NonNull T object) {
    Parcel parcel = Parcel.obtain();
    // Flags 0 asks for a plain write; marshall must come before recycle, since recycle hands the
    // Parcel back to the pool.
    object.writeToParcel(parcel, 0);
    byte[] bytes = parcel.marshall();
    parcel.recycle();
    return bytes;
  }

  @KeepForSdk
  public static <T extends SafeParcelable> void putParcelableInIntent(
          @NonNull T t, @NonNull Intent intent, @NonNull String str) {
    intent.putExtra(str, toByteArray(t));
  }

  @NonNull
  @KeepForSdk
  public static <T extends SafeParcelable> String toEncodedString(@NonNull T object) {
    return c_2.e(toByteArray(object));
  }

  @NonNull
  @KeepForSdk
  public static <T extends SafeParcelable> T fromByteArray(
          @NonNull byte[] bytes, @NonNull Parcelable.Creator<T> creator) {
    // Only the creator is checked; a null byte array fails at bytes.length instead.
    Preconditions.checkNotNull(creator);
    Parcel parcel = Parcel.obtain();
    parcel.unmarshall(bytes, 0, bytes.length);
    // unmarshall leaves the position at the end of the data, so it is reset to 0; otherwise
    // createFromParcel would start reading past the bytes.
    parcel.setDataPosition(0);
    T created = creator.createFromParcel(parcel);
    parcel.recycle();
    return (T) created;
  }

  @Nullable
  @KeepForSdk
  public static <T extends SafeParcelable> ArrayList<T> fromByteArrayToList(
          @Nullable byte[] bytes, @NonNull Parcelable.Creator<T> creator) {
    if (bytes == null) {
      return null;
    }
    Parcel parcel = Parcel.obtain();
    parcel.unmarshall(bytes, 0, bytes.length);
    parcel.setDataPosition(0);
    ArrayList<T> arrayList;
    try {
      arrayList = new ArrayList<>();
      // readTypedList fills the new list from the count written by writeTypedList; for three items
      // it adds three, for an empty list none.
      parcel.readTypedList(arrayList, creator);
    } finally {
      parcel.recycle();
    }
    return arrayList;
  }

  @NonNull
  @KeepForSdk
  public static <T extends SafeParcelable> byte[] toByteArrayList(@NonNull Iterable<T> iterable) {
    Parcel parcel = Parcel.obtain();
    try {
      // i_2.o's result is written as one typed list, its size followed by each element, so a
      // single array carries the whole iterable.
      parcel.writeTypedList(i_2.o(iterable));
      // The marshalled bytes are taken inside try, before finally recycles the Parcel.
      return parcel.marshall();
    } finally {
      parcel.recycle();
    }
  }
}
