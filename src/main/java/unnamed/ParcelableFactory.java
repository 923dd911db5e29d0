/*
 * Rebuilds one of many parcelable types from a Parcel, choosing the class by the integer passed to
 * the constructor, so one Creator implementation serves many types. createFromParcel and newArray
 * both switch on that same number, and each must map a value to the same class, or arrays built
 * for a type would not fit its elements. Values 0 to 28 each pick a fixed class, and any other
 * value falls to a default branch. Some branches hand the parcel to the target's own Parcel
 * constructor. Others read the wire format inline, either as plain sequential Parcel reads or
 * through SafeParcelReader's layout, where each field has its own header.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.extractor.metadata.vorbis.VorbisComment;

import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;
import com.google.android.exoplayer2.metadata.scte35.SpliceNullCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceScheduleCommand;
import com.google.android.exoplayer2.metadata.scte35.TimeSignalCommand;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.fido.common.Transport;
import com.google.android.gms.fido.fido2.api.common.Attachment;
import com.google.android.gms.fido.fido2.api.common.GoogleThirdPartyPaymentExtension;
import com.google.android.gms.fido.fido2.api.common.zzab;
import com.google.android.gms.fido.fido2.api.common.zzz;
import com.google.android.gms.games.video.VideoCapabilities;
import com.google.android.gms.internal.auth_api.zbp;
import com.google.android.gms.internal.auth_api.zbu;
import com.google.android.gms.measurement.internal.zzaf;
import com.google.firebase.auth.internal.zzad;
import com.google.firebase.auth.internal.zzv;
import com.google.firebase.auth.internal.zzx;
import com.google.firebase.auth.zzc;

import io.bidmachine.iab.vast.processor.VastAd;
import io.bidmachine.media3.common.StreamKey;

import java.util.Objects;

/**
 * Holds no state apart from the selector, which is final, so one instance per type value can serve
 * every read of that type.
 */
public final class ParcelableFactory implements Parcelable.Creator {
    /**
     * Selects the target class in both createFromParcel and newArray; any value outside 0 to 28,
     * including negatives, selects the zzaf branch.
     */
    public final int type;

    public ParcelableFactory(int type) {
        this.type = type;
    }

    /**
     * Expects the parcel to be positioned at the start of the selected type's data. Branches 0, 1
     * and 21 read nothing and leave the position unchanged, so any payload written for them would
     * be left for the next read.
     */
    @Override

    public final Object createFromParcel(Parcel parcel) {
        // Each branch below must consume exactly what the matching writer produced, because later
        // reads from the same parcel continue from wherever this one stops.
        switch (this.type) {
            case 0:
                return new SpliceNullCommand();
            case 1:
                return new androidx.media3.extractor.metadata.scte35.SpliceNullCommand();
            case 2:
                return new SpliceScheduleCommand(parcel);
            case 3:
                return new androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand(parcel);
            // Branches 2 to 5 and 9 to 15 delegate all reading to the class's own Parcel
            // constructor, so their layout is defined there and not here.
            case 4:
                return new StreamKey(parcel);
            case 5:
                return new TextInformationFrame(parcel);
            case 6:
                {
                    // These are plain sequential reads with no field tags, so the order string,
                    // nullable string, string array must mirror the writer exactly.
                    String id = parcel.readString();
                    // The first string and the array are mandatory; a null for either throws
                    // NullPointerException here instead of building a frame with missing data.
                    Objects.requireNonNull(id);
                    String description = parcel.readString();
                    String[] valueArray = parcel.createStringArray();
                    Objects.requireNonNull(valueArray);
                    // The array is converted to the ValueList form that the media3 frame
                    // constructor takes.
                    ValueList values = ListFactory.fromArray(valueArray);
                    return new androidx.media3.extractor.metadata.id3.TextInformationFrame(id, description, values);
                }
            case 7:
                {
                    // Two longs are read in write order; swapping them would silently give the
                    // command the wrong values, since both have the same type and nothing in the
                    // parcel marks which is which.
                    long ptsTime = parcel.readLong();
                    long playbackPositionUs = parcel.readLong();
                    return new TimeSignalCommand(ptsTime, playbackPositionUs);
                }
            case 8:
                {
                    // Same two-long layout as the branch above, but this one builds the media3
                    // class.
                    long ptsTime = parcel.readLong();
                    long playbackPositionUs = parcel.readLong();
                    return new androidx.media3.extractor.metadata.scte35.TimeSignalCommand(ptsTime, playbackPositionUs);
                }
            case 9:
                return new UrlLinkFrame(parcel);
            case 10:
                return new androidx.media3.extractor.metadata.id3.UrlLinkFrame(parcel);
            case 11:
                return new VastAd(parcel);
            case 12:
                return new VorbisComment(parcel);
            case 13:
                return new com.google.android.exoplayer2.metadata.flac.VorbisComment(parcel);
            case 14:
                return new com.google.android.exoplayer2.metadata.vorbis.VorbisComment(parcel);
            case 15:
                return new androidx.media3.extractor.metadata.flac.VorbisComment(parcel);
            case 16:
                {
                    // In the SafeParcel layout, validateObjectHeader reads the object's header and
                    // returns the absolute end offset, and each field carries its own header
                    // holding an id and a size.
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    Credential credential = null;
                    // The loop runs until the end offset, so fields can arrive in any order, and a
                    // repeated id simply overwrites the earlier value.
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        if (SafeParcelReader.getFieldId(header) != 1) {
                            // Unknown ids are skipped using their recorded size, so data written
                            // with extra fields still parses.
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            credential = SafeParcelReader.createParcelable(parcel, header, Credential.CREATOR);
                        }
                    }
                    // Throws if reading overran or stopped short of the end offset, which catches
                    // a corrupt or mismatched payload.
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    // A missing field 1 leaves credential null, and that null is passed to the
                    // constructor unchanged.
                    return new zbp(credential);
                }
            case 17:
                {
                    // Same single-field layout as branch 16; only the class built differs.
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    Credential credential = null;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        if (SafeParcelReader.getFieldId(header) != 1) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            credential = SafeParcelReader.createParcelable(parcel, header, Credential.CREATOR);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new zbu(credential);
                }
            case 18:
                {
                    // Field 1 holds an Intent; as in the other SafeParcel branches, an absent
                    // field gives a null argument.
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    Intent intent = null;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        if (SafeParcelReader.getFieldId(header) != 1) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new CloudMessage(intent);
                }
            case 19:
                {
                    // The wire form is only the string value. The matching Transport constant is
                    // found by comparing that string with each constant's a field in declaration
                    // order, so the first match wins.
                    String value = parcel.readString();
                    try {
                        Transport[] values = Transport.values();
                        int length = values.length;
                        int i = 0;
                        while (i < length) {
                            Transport transport = values[i];
                            i++;
                            if (value.equals(transport.a)) {
                                return transport;
                            }
                        }
                        // Checked only after no constant matched, so the literal hybrid maps to
                        // HYBRID only when no earlier comparison succeeded.
                        if (value.equals("hybrid")) {
                            return Transport.HYBRID;
                        }
                        // The exception is thrown only to be caught just below. It turns an
                        // unknown value into a reported error and a null result instead of a
                        // failed read, so callers of this creator must cope with null.
                        throw new UnsupportedTransportException(TextUtil.concat("Transport ", value, " not supported"));
                    } catch (UnsupportedTransportException e) {
                        ErrorUtils.report(e);
                        return null;
                    }
                }
            case 20:
                {
                    String value = parcel.readString();
                    try {
                        // Conversion from the string is delegated; a format error is reported and
                        // yields null, the same contract as the Transport branch.
                        return Attachment.a(value);
                    } catch (AttachmentFormatException e) {
                        ErrorUtils.report(e);
                        return null;
                    }
                }
            case 21:
                // Built with the no-argument constructor; nothing is read from the parcel.
                return new com.google.android.gms.games.multiplayer.realtime.zzb();
            case 22:
                {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    boolean firstFlag = false;
                    boolean secondFlag = false;
                    boolean thirdFlag = false;
                    boolean[] firstArray = null;
                    boolean[] secondArray = null;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        // Ids 1 to 3 are booleans and ids 4 and 5 are boolean arrays; absent flags
                        // stay false and absent arrays stay null.
                        int fieldId = SafeParcelReader.getFieldId(header);
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                if (fieldId != 3) {
                                    if (fieldId != 4) {
                                        if (fieldId != 5) {
                                            SafeParcelReader.skipUnknownField(parcel, header);
                                        } else {
                                            secondArray = SafeParcelReader.createBooleanArray(parcel, header);
                                        }
                                    } else {
                                        firstArray = SafeParcelReader.createBooleanArray(parcel, header);
                                    }
                                } else {
                                    thirdFlag = SafeParcelReader.readBoolean(parcel, header);
                                }
                            } else {
                                secondFlag = SafeParcelReader.readBoolean(parcel, header);
                            }
                        } else {
                            firstFlag = SafeParcelReader.readBoolean(parcel, header);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    // Arguments go in field-id order: flags 1, 2 and 3, then arrays 4 and 5.
                    return new VideoCapabilities(firstFlag, secondFlag, thirdFlag, firstArray, secondArray);
                }
            case 23:
                {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    zzv zzvVar = null;
                    zzad zzadVar = null;
                    zzc zzcVar = null;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        int fieldId = SafeParcelReader.getFieldId(header);
                        // The variables are declared in a different order from the ids: id 1 feeds
                        // zzadVar, id 2 feeds zzvVar and id 3 feeds zzcVar.
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                if (fieldId != 3) {
                                    SafeParcelReader.skipUnknownField(parcel, header);
                                } else {
                                    zzcVar = SafeParcelReader.createParcelable(parcel, header, zzc.CREATOR);
                                }
                            } else {
                                zzvVar = SafeParcelReader.createParcelable(parcel, header, zzv.CREATOR);
                            }
                        } else {
                            zzadVar = SafeParcelReader.createParcelable(parcel, header, zzad.CREATOR);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    // The object is built empty and its fields are assigned afterwards, so a gets
                    // id 1, b gets id 2 and c gets id 3.
                    zzx zzxVar = new zzx();
                    zzxVar.a = zzadVar;
                    zzxVar.b = zzvVar;
                    zzxVar.c = zzcVar;
                    return zzxVar;
                }
            case 24:
                {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    // Single boolean at id 1, defaulting to false when absent; branches 27 and 28
                    // share this layout and differ only in the class built.
                    boolean value = false;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        if (SafeParcelReader.getFieldId(header) != 1) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            value = SafeParcelReader.readBoolean(parcel, header);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new zzz(value);
                }
            case 25:
                {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    boolean flag = false;
                    String str = null;
                    String str2 = null;
                    String str3 = null;
                    String str4 = null;
                    String str5 = null;
                    String str6 = null;
                    String str7 = null;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        // Ids do not fill constructor positions in order. Ids 1, 2, 5, 4, 3, 6, 7
                        // and 8 fill arguments one to eight, so the string at id 3 becomes the
                        // fifth argument and the one at id 5 the third. Keep this mapping in step
                        // with the writer when changing it.
                        switch (SafeParcelReader.getFieldId(header)) {
                            case 1:
                                str = SafeParcelReader.createString(parcel, header);
                                break;
                            case 2:
                                str2 = SafeParcelReader.createString(parcel, header);
                                break;
                            case 3:
                                str5 = SafeParcelReader.createString(parcel, header);
                                break;
                            case 4:
                                str4 = SafeParcelReader.createString(parcel, header);
                                break;
                            case 5:
                                str3 = SafeParcelReader.createString(parcel, header);
                                break;
                            case 6:
                                str6 = SafeParcelReader.createString(parcel, header);
                                break;
                            case 7:
                                flag = SafeParcelReader.readBoolean(parcel, header);
                                break;
                            case 8:
                                str7 = SafeParcelReader.createString(parcel, header);
                                break;
                            default:
                                SafeParcelReader.skipUnknownField(parcel, header);
                                break;
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new com.google.firebase.auth.internal.zzz(str, str2, str3, str4, str5, str6, flag, str7);
                }
            case 26:
                {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    // Single long at id 1, left at 0 when absent.
                    long value = 0;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        if (SafeParcelReader.getFieldId(header) != 1) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            value = SafeParcelReader.readLong(parcel, header);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new zzab(value);
                }
            case 27:
                {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    boolean value = false;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        if (SafeParcelReader.getFieldId(header) != 1) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            value = SafeParcelReader.readBoolean(parcel, header);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new com.google.android.gms.fido.fido2.api.common.zzad(value);
                }
            case 28:
                {
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    boolean value = false;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        if (SafeParcelReader.getFieldId(header) != 1) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            value = SafeParcelReader.readBoolean(parcel, header);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new GoogleThirdPartyPaymentExtension(value);
                }
            default:
                {
                    // Reached for every type value not matched above. Id 1 is a long, id 2 an int
                    // and id 3 a long, passed to the constructor in the order id 1, id 2, id 3,
                    // with zero defaults.
                    int end = SafeParcelReader.validateObjectHeader(parcel);
                    long j2 = 0;
                    long j3 = 0;
                    int i2 = 0;
                    while (parcel.dataPosition() < end) {
                        int header = SafeParcelReader.readHeader(parcel);
                        int fieldId = SafeParcelReader.getFieldId(header);
                        if (fieldId != 1) {
                            if (fieldId != 2) {
                                if (fieldId != 3) {
                                    SafeParcelReader.skipUnknownField(parcel, header);
                                } else {
                                    j3 = SafeParcelReader.readLong(parcel, header);
                                }
                            } else {
                                i2 = SafeParcelReader.readInt(parcel, header);
                            }
                        } else {
                            j2 = SafeParcelReader.readLong(parcel, header);
                        }
                    }
                    SafeParcelReader.ensureAtEnd(parcel, end);
                    return new zzaf(j2, i2, j3);
                }
        }
    }

    /**
     * Must return an array of exactly the class that createFromParcel builds for the same type,
     * because typed-array reads fill this array with those results; the length is used as given.
     */
    @Override

    public final Object[] newArray(int size) {
        switch (this.type) {
            case 0:
                return new SpliceNullCommand[size];
            case 1:
                return new androidx.media3.extractor.metadata.scte35.SpliceNullCommand[size];
            case 2:
                return new SpliceScheduleCommand[size];
            case 3:
                return new androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand[size];
            case 4:
                return new StreamKey[size];
            case 5:
                return new TextInformationFrame[size];
            case 6:
                return new androidx.media3.extractor.metadata.id3.TextInformationFrame[size];
            case 7:
                return new TimeSignalCommand[size];
            case 8:
                return new androidx.media3.extractor.metadata.scte35.TimeSignalCommand[size];
            case 9:
                return new UrlLinkFrame[size];
            case 10:
                return new androidx.media3.extractor.metadata.id3.UrlLinkFrame[size];
            case 11:
                return new VastAd[size];
            case 12:
                return new VorbisComment[size];
            case 13:
                return new com.google.android.exoplayer2.metadata.flac.VorbisComment[size];
            case 14:
                return new com.google.android.exoplayer2.metadata.vorbis.VorbisComment[size];
            case 15:
                return new androidx.media3.extractor.metadata.flac.VorbisComment[size];
            case 16:
                return new zbp[size];
            case 17:
                return new zbu[size];
            case 18:
                return new CloudMessage[size];
            // The element class is Transport even though the reading branch can yield null, so
            // arrays of this type may hold null entries.
            case 19:
                return new Transport[size];
            case 20:
                return new Attachment[size];
            case 21:
                return new com.google.android.gms.games.multiplayer.realtime.zzb[size];
            case 22:
                return new VideoCapabilities[size];
            case 23:
                return new zzx[size];
            case 24:
                return new zzz[size];
            case 25:
                return new com.google.firebase.auth.internal.zzz[size];
            case 26:
                return new zzab[size];
            case 27:
                return new com.google.android.gms.fido.fido2.api.common.zzad[size];
            case 28:
                return new GoogleThirdPartyPaymentExtension[size];
            // Matches the default branch of createFromParcel, so out-of-range types still get a
            // consistent element class.
            default:
                return new zzaf[size];
        }
    }
}
