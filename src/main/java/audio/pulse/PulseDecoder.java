package audio.pulse;

import android.util.Log;

/**
 * Pulse-train demodulator for mono 44.1 kHz PCM. Finds the lead-in,
 * recovers the bit stream and checks the trailing CRC-8 byte.
 */
public final class PulseDecoder {

    /** Samples per symbol unit at 44.1 kHz. */
    public static int baseUnit = 11;

    /** Precomputed multiples of the base unit. */
    public static int doubleUnit = baseUnit * 2;
    /**
     * Computed once at class load: doubleUnit 22, tripleUnit 33, halfUnit 5 (integer division),
     * frameSpan 704. Changing baseUnit later does not update them.
     */
    public static int tripleUnit = baseUnit * 3;
    public static int halfUnit = baseUnit / 2;

    public static int frameSpan = doubleUnit * 32;

    /** Rising markers counted to align the first bit. */
    public static int bitsPerFrame = 10;

    /** Payload bit budget = payloadBytes * 8. */
    public static int payloadBytes = 167;

    /** Recording window the decoder looks at, in seconds. */
    public static float windowSeconds = 1.4f;

    /**
     * 61740 samples, fixed at class load like the multiples above.
     */
    public static int windowSamples = (int)(44100.0f * windowSeconds);

    /** The squared band-pass output must exceed this to mark the
     *  start of the signal. */
    public static int energyLimit = 1607500;

    /** Verbose log toggle and tag. */
    private static boolean debug = false;
    private static String  debugTag = "";

    /**
     * CRC-8 with polynomial 0x07. The frame is considered valid when
     * the result over data bytes plus the appended CRC byte equals zero.
     */
    private static byte crc8(byte[] data, int count) {
        // cs is promoted to int for & and <<. Casting back keeps the low 8 bits, so a negative
        // byte still tests its top bit correctly.
        byte cs = 0;
        for (int i = 0; i < count; i++) {
            cs ^= data[i];
            for (int b = 0; b < 8; b++) {
                if ((cs & 0x80) > 0) {
                    cs = (byte)(cs << 1);
                    cs ^= 0x07;
                } else {
                    cs = (byte)(cs << 1);
                }
            }
        }
        return cs;
    }

    /**
     * Scales {@code v} by {@code factor}, clamped to at least 5000 and
     * at most 20000.
     */
    private static int scaledBound(int v, double factor) {
        // Example: v = 30000 at 0.2 gives 6000. v = 10000 gives 2000, raised to 5000. A negative v
        // always gives 5000.
        int r = (int)(v * factor);
        if (r >= 20000) return 20000;
        if (r >= 5000)  return r;
        return 5000;
    }

    public static int findSyncStart(short[] samples, int start, int end) {
        int avg, width;
        boolean positive;
        int runStart = 0;
        int runLength = 0;

        positive = true;

        // Runs alternate polarity against averageAmplitude of the next 33 samples, so a width is
        // at most 33. A width of 0 only flips polarity. The threshold is always positive, so the
        // next call cannot also return 0 at that sample.
        while (start < (end - tripleUnit)) {
            avg   = averageAmplitude(samples, start, start + tripleUnit);
            width = measureRun(samples, start, start + tripleUnit, avg, positive);

            positive = !positive;

            // More than 16 runs in a row close to baseUnit wide mark the
            // sync; the first of them is returned.
            int delta = baseUnit - width;
            if (delta < 0) delta = -delta;
            // Widths 8 to 14 count, since |11 - width| must be under 4.
            if (delta < 4) {
                runLength++;
                // Returns on the 17th matching run in a row, giving the index where the first of
                // them began.
                if (runLength > 16) return runStart;
                if (1 == runLength) runStart = start;
            } else {
                runLength = 0;
                runStart = 0;
            }
            start += width;
        }
        return -1;
    }

    /**
     * Finds the start index of the maximum increase of a signal within @scan window.
     */
    private static int findPeakIndex(short[] data, int start, int end, int scan) {
        // Returns an absolute index, or start when no rise above 0 ends on a positive sample. With
        // scan 3 it compares data[start + 2] with data[start].
        int m = 0;
        int pos = start;

        while (start < (end - scan)) {
            if (data[start + scan - 1] > 0 &&
                    (data[start + scan - 1] - data[start]) > m) {
                m = data[start + scan - 1] - data[start];
                pos = start;
            }
            start++;
        }
        return (pos);
    }

    /**
     * Returns the offset from @start of the first sample beyond the
     * threshold (above th when sign is true, below -th otherwise), or
     * the window length if there is none.
     */
    private static int measureRun(short[] data, int start, int end, int th, boolean sign) {
        if (sign) {
            for (int i = start; i < end; i++) {
                if (data[i] > th) return (i - start);
            }
        } else {
            int t = -th;
            for (int i = start; i < end; i++) {
                if (data[i] < t) return (i - start);
            }
        }
        return (end - start);
    }

    /**
     * First waits for more than four samples in a row of the opposite sign, then for more than
     * four back on the starting sign. sign is reused as the phase flag. Without both runs the
     * result is the full window.
     */
    private static int measureHalfCycle(short[] data, int start, int end, boolean sign) {
        if (sign) {
            int eq = 0;
            int i = start, ex;
            while (true) {
                if (i >= end) {
                    ex = end;
                    break;
                }
                if (sign) {
                    if (data[i] < 0) {
                        if (++eq > 4) {
                            sign = !sign;
                            eq = 0;
                        }
                    } else {
                        eq = 0;
                    }
                } else if (data[i] > 0) {
                    if (++eq > 4) {
                        // ex is the last sample before the final run.
                        ex = i - 5;
                        break;
                    }
                } else {
                    eq = 0;
                }
                i++;
            }
            if (end == ex) return (end - start);

            // Steepest fall before the following positive run
            return (findNegativePeak(data, start, ex, 3) - start) + 2;

        } else {
            int i, eq, ex;
            eq = 0;
            i = start;
            while (true) {
                if (i >= end) {
                    ex = end;
                    break;
                }
                if (!sign) {
                    if (data[i] > 0) {
                        if (++eq > 4) {
                            sign = !sign;
                            eq = 0;
                        }
                    } else {
                        eq = 0;
                    }
                } else if (data[i] < 0) {
                    if (++eq > 4) {
                        ex = i - 5;
                        break;
                    }
                } else {
                    eq = 0;
                }
                i++;
            }
            if (end == ex) return (end - start);
            return (findPeakIndex(data, start, ex, 3) + 2) - start;
        }
    }

    /**
     * Tries the six decoding modes in turn and returns the byte count of
     * the first frame whose CRC checks out, or 0.
     */
    public static int decodeFrame(short[] data, int start, byte[] val) {
        for (int attempt = 0; attempt < 6; attempt++) {
            // Cleared for each attempt so that bytes from a failed mode do not remain beyond the
            // new count.
            for (int i = 0; i < val.length; i++) {
                val[i] = 0;
            }
            // start is passed as decodeSignal's length, so only samples before index start are
            // decoded, and at most the last 70559 of them.
            int count = decodeAttempt(data, start, val, attempt);
            // A CRC over the data plus its CRC byte is 0 exactly when the last byte equals the CRC
            // of the rest, so this agrees with decodeAttempt's check.
            if (count > 0 && crc8(val, count) == 0) {
                return count;
            }
        }

        return 0;
    }

    /**
     * Decodes with the given mode and keeps the bytes only when the last
     * one is the CRC of the ones before it.
     */
    public static int decodeAttempt(short[] data, int start, byte[] val, int mode) {
        int count = 0;
        int[] lengths = new int[3];

        // Only the mode changes between attempts. Modes 0-2 may return null; lengths[0] then stays
        // 0, the final branch is taken, and bytes is never read.
        char[] bytes = decodeSignal(data, start, mode, 1, 1, lengths);
        if (val.length < lengths[0]) {
            count = 0;
        } else if (lengths[0] >= 1) {
            count = lengths[0];
            for (int i = 0; i < count; i++) {
                val[i] = (byte) (bytes[i] & 0xff);
            }
            // The last byte must equal the CRC-8 of the bytes before it. With a single byte, that
            // is the CRC of nothing, which is 0, so one zero byte passes.
            if (crc8(val, count - 1) != val[count - 1]) {
                count = 0;
            }
        } else {
            count = 0;
        }
        return count;
    }

    public static void _Debug(String msg) {
        if (debug) {
            Log.d(debugTag, msg);
        }
    }

    public static void configureLog(String tag, boolean enabled) {
        if (enabled) {
            debug = true;
            // Enabling with an empty tag falls back to "gd-seed". A null tag throws here, but is
            // stored as is when disabling.
            if (tag.length() < 1) debugTag = "gd-seed";
            else                  debugTag = tag;
        } else {
            debug = false;
            debugTag = tag;
        }
    }

    /**
     * Shrinks samples toward zero by the estimated amplitude, zeroing
     * the ones below it.
     */
    private static void removeDcOffset(short[] pcm, int pos) {
        // Example: th = 1000 turns -3000 into -2000 and 800 into 0. Magnitudes only shrink, so the
        // short arithmetic cannot overflow.
        int th = estimateAmplitude(pcm, pos, pcm.length - pos, false);
        for (int i = pos; i < pcm.length; i++) {
            if (pcm[i] < 0) {
                if ((-pcm[i]) < th) pcm[i] = 0;
                else pcm[i] += th;
            } else {
                if (pcm[i] < th) pcm[i] = 0;
                else pcm[i] -= th;
            }
        }
    }

    /**
     * Clipping repair: flattens one- and two-sample spikes between
     * full-scale samples.
     */
    private static void repairClipping(short[] pcm, int pos, int type) {
        // Needs pos >= 1, plus pos + 1 (type 3) or pos + 2 (type 4) inside the array. Other types
        // do nothing. Callers scan left to right, so the next check sees a repaired sample.
        if (type >= 3) {
            if (type == 3) {
                if (pcm[pos - 1] <= -32768 && pcm[pos] >= 32767 && pcm[pos + 1] <= -32768)
                    pcm[pos] = -32768;
                else if (pcm[pos - 1] >= 32767 && pcm[pos] <= -32768 && pcm[pos + 1] >= 32767)
                    pcm[pos] = 32767;
            } else if (type == 4) {
                if (pcm[pos - 1] <= -32768 && pcm[pos] >= 32767 && pcm[pos + 1] >= 32767 && pcm[pos + 2] <= -32768) {
                    pcm[pos] = -32768;
                    pcm[pos + 1] = -32768;
                } else if (pcm[pos - 1] >= 32767 && pcm[pos] <= -32768 && pcm[pos + 1] <= -32768 && pcm[pos + 2] >= 32767) {
                    pcm[pos] = 32767;
                    pcm[pos + 1] = 32767;
                }
            }
        }
    }

    /**
     * Looks for the sync run and then for a pulse at least baseUnit + 4
     * and less than doubleUnit + 5 samples wide.
     */
    public static boolean detectPreamble(short[] data, int start, int end) {
        boolean positive;
        int width;
        int avg;
        boolean found = false;

        positive = true;            // starts with positive

        while (start < (end - tripleUnit)) {
            if (!found) {
                start = findSyncStart(data, start, end);
                if (start < 0) {
                    return false;
                }
                _Debug("Detect Begin....");

                found = true;
            }

            avg   = averageAmplitude(data, start, start + tripleUnit);
            width = measureRun(data, start, start + tripleUnit, avg, positive);

            positive = !positive;

            // Widths under 7, or 27 and over, restart the sync search. Widths 15 to 26 are the
            // preamble pulse. Widths 7 to 14 keep scanning.
            if (width >= 1) {
                if (width < (baseUnit - 4)) {
                    found = false;
                } else if (width >= (baseUnit + 4)) {
                    if (width < (doubleUnit + 5)) {
                        return true;
                    }
                    found = false;
                }
            }
            start += width;
        }
        return false;
    }

    // Decodes bytes from the last part of the first `length` samples of
    // pcm with the given mode and stores the byte count in lengths[0].
    // Modes 0-2 read pulse widths directly and return null when no
    // lead-in is found; the other modes mark peaks first.
    public static char[] decodeSignal(short[] pcm, int length, int detectLevel, int detailLevel, int preambleLength, int[] lengths) {
        char[] results = new char[200];

        // Work on a copy holding at most the last (windowSeconds + 0.2) s
        int copyLength = (int)(44100.0 * (windowSeconds + 0.2));
        // windowSeconds is the float 1.4f, which widens to slightly under 1.4, so copyLength is
        // 70559 rather than 70560. pcm itself is never written; all later zeroing, limiting and
        // clipping repair act on this copy.
        short[] copy;

        if (length > copyLength) {
            int copyFrom = length - copyLength;
            copy = new short[ copyLength ];
            for (int xc = 0; xc < copyLength; xc++) {
                copy[ xc ] = pcm[ xc + copyFrom ];
            }
            length = copyLength;
        } else {
            copy = new short[ length ];
            for (int xc = 0; xc < length; xc++) {
                copy[ xc ] = pcm[ xc ];
            }
        }
        pcm = copy;

        byte[]  pos_bits = new byte[length];
        byte[]  markers  = new byte[length];
        byte[]  bits     = new byte[1600];

        for (int i = 0; i < results.length; i++) results[i] = 0;

        double[] filtered = new double[ length ];
        double[] energy = new double[ length ];

        // Scan at most the last windowSamples samples, never the first 100
        int startpos = 100;
        // With 1.4 s, windowSamples is 61740, so a full 70559-sample copy starts at 8819. Shorter
        // input starts at 100, which keeps the xc - 4 and i - 1 reads inside the array.
        if (length > windowSamples + 100) {
            startpos = length - windowSamples;
        }

        int avgLen = baseUnit * 4 * 10;
        double detectW = 0.0;
        // Background energy is the mean of the 440 (baseUnit * 4 * 10) squared outputs from
        // startpos + 700 up to detectFrom. If the copy ends before detectFrom, no onset is
        // searched and startpos keeps its value.
        int detectFrom = avgLen + (startpos + 700);

        // Band-pass filter; the first sample whose squared output is far
        // above the background level marks the start of the signal.
        double a0 = 5.02414229943037e-005;
        double a1 = 0.000100482845988607;
        double a2 = 5.02414229943037e-005;
        double b1 = -3.81946184925032;
        double b2 = 5.62701536633424;
        double b3 = -3.7811746503032;
        double b4 = 0.980052508206337;

        // Outputs before startpos + 4 stay 0, so the recursion starts from rest, and pcm reads
        // reach back only to startpos.
        for (int xc = startpos + 4; xc < length; xc++) {
            filtered[ xc ] = a0 * pcm[xc] - a1 * pcm[xc - 2] + a2 * pcm[xc - 4] - (b1 * filtered[xc - 1] + b2 * filtered[xc - 2] + b3 * filtered[xc - 3] + b4 * filtered[xc - 4]);
            energy[xc] = filtered[xc] * filtered[xc];
            if (xc == detectFrom) {
                for (int i = startpos + 700; i < xc; i++) {
                    detectW += energy[i];
                }
                detectW /= avgLen;
            }
            // Onset needs both more than 40 times the background and more than energyLimit. The
            // five samples before it are zeroed in the copy. When no onset is found, startpos is
            // unchanged.
            if (xc > detectFrom && !(energy[xc] <= detectW * 40.0) && !(energy[xc] <= energyLimit)) {
                for (int i = xc - 5; i < xc; i++) {
                    pcm[i] = 0;
                }
                startpos = xc;
                break;
            }
        }

        if (detectLevel == 0 || detectLevel == 1 || detectLevel == 2) {

            if (detectLevel == 2) {
                removeDcOffset(pcm, startpos);
            }

            // Skip ahead past more than five pulses close to baseUnit wide
            boolean positive = true;
            int width = 0;
            int matchCount = 0;
            int bfMax = tripleUnit * 2;
            while (startpos < pcm.length - (bfMax)) {
                if (detectLevel == 0) {
                    width = measureHalfCycle(pcm, startpos, startpos + (bfMax), positive);
                } else {
                    width = measureRunAbove(pcm, startpos, estimateAmplitude(pcm, startpos, tripleUnit, (detectLevel == 2)), positive);
                }
                positive = !positive;
                int delta1 = width - baseUnit;
                if (delta1 < 0) delta1 = -delta1;
                // Widths 7 to 15 count. More than five in a row end the search.
                if (delta1 < 5) {
                    matchCount++;
                    if (matchCount > 5) break;
                } else {
                    matchCount = 0;
                }
                startpos += width;
            }
            // Null is returned, and lengths[0] is left untouched, when fewer than five matching
            // widths were counted at loop exit.
            if (matchCount < 5) {
                results = null;
            } else {
                results = new char[1024];
                int endpos = 0;
                bfMax = baseUnit * 3;
                int bfMin = baseUnit;
                // bfWidth = 11 / 2 + 11 = 16. Wider pulses count as wide, and a pulse of 33
                // (bfMax) or more ends the frame.
                int bfWidth = bfMin / 2;
                bfWidth += bfMin;

                boolean bitPositive = !positive;
                boolean ready = false;
                int pulseCount = 0;
                int bit = 0;
                byte currentByte = 0;
                int bitsInByte = 0;

                // A wide pulse flips the bit; two narrow ones keep it.
                for (int xc = startpos; xc < pcm.length - (bfMax * 2); xc += width) {
                    if (detectLevel == 0) {
                        width = measureHalfCycle(pcm, xc, xc + (bfMax * 2), bitPositive);
                    } else {
                        width = measureRunAbove(pcm, xc, estimateAmplitude(pcm, xc, bfMax, (detectLevel == 2)), bitPositive);
                    }
                    bitPositive = !bitPositive;
                    if (width >= bfMax) {
                        break;
                    }
                    // The first wide pulse only arms decoding with bit 1. No bit is emitted for it
                    // or for any pulse before it.
                    if (!ready) {
                        if (width > bfWidth) {
                            ready      = true;
                            pulseCount = 1;
                            bit = 1;
                        }
                    } else {
                        // A wide pulse flips the bit and sets the counter to 2, so the next narrow
                        // pulse emits the kept bit at once. Later narrow pulses emit one bit per
                        // pair. The same holds after the arming pulse, whose counter is 1.
                        // Example: wide, narrow, narrow, narrow gives a flipped bit, then two kept
                        // bits.
                        if (width > bfWidth) {
                            pulseCount = 2;
                            bit = (1 - bit);
                        } else {
                            pulseCount++;
                            if (pulseCount < 2) continue;
                            pulseCount = 0;
                        }
                        // Bits shift in from the right, so the first bit ends up most significant.
                        // Only whole bytes are stored, and reading stops once results is full.
                        currentByte = (byte) ((currentByte << 1) | bit);
                        bitsInByte++;
                        if (bitsInByte > 7) {
                            results[endpos] = (char) currentByte;
                            currentByte = 0;
                            bitsInByte = 0;
                            endpos++;
                            if (endpos == results.length) break;
                        }
                    }
                }
                lengths[0] = endpos;
            }
            return results;
        } else if (detectLevel == 5) {
            // Hard-limit to full scale
            for (int i = startpos; i < length; i++) {
                if (pcm[i] >= 0) {
                    pcm[i] = 32767;
                } else {
                    pcm[i] = -32768;
                }
            }
            // Clipping reparization.
            for (int i = startpos + 1; i < length - 1; i++) {
                repairClipping(pcm, i, 3);
            }
            for (int i = startpos + 1; i < length - 2; i++) {
                repairClipping(pcm, i, 4);
            }
            // Each level change is a marker: 1 for rising, 2 for falling. After a marker the next
            // check is halfUnit (5) samples on. Reads pcm[i - 1], so startpos must be at least 1.
            for (int i = startpos; i < length; i++) {
                if (pcm[i] > pcm[i - 1]) {
                    markers[i] = 1;
                    i += (halfUnit - 1);
                } else if (pcm[i - 1] > pcm[i]) {
                    markers[i] = 2;
                    i += (halfUnit - 1);
                }
            }
        } else if (detectLevel == 4) {

            // Peak Threshhold AutoAdjustDetection Method
            PeakFinder p_shorter = new PeakFinder();
            PeakFinder p_longer = new PeakFinder();
            int lastbtype = 0;

            // Each step moves baseUnit / 3 = 3 samples plus the loop increment. The windows are 16
            // and 27 samples. Stopping 110 samples before the end keeps PeakFinder's reads up to 3
            // past the window inside the copy.
            for (int i = startpos; i < length - (baseUnit * 10); i++) {
                i += (baseUnit / 3);
                p_shorter.findPeak(pcm, i, (int) (baseUnit * 1.5));
                p_longer.findPeak (pcm, i, (int) (baseUnit * 2.5));
                int s_offset = p_shorter.offset;
                int l_offset = p_longer.offset;
                int s_max = p_shorter.peakValue;
                int l_max = p_longer.peakValue;

                // No peak in the longer window ends marking. Markers alternate 1 and 2 regardless
                // of signal polarity.
                if (l_offset == 0) break;
                if (s_offset == l_offset) {
                    i += s_offset;
                    if (lastbtype == 1) {
                        lastbtype = 2;
                        markers[i] = 2;
                    } else {
                        lastbtype = 1;
                        markers[i] = 1;
                    }
                } else if (s_offset > 0) {
                    // The shorter-window peak wins unless it is below 20000 and also below 20% of
                    // the longer peak or of the previous sample, each bound clamped to
                    // 5000..20000.
                    if (!(s_max < 20000 && (s_max < scaledBound(l_max, 0.2) || s_max < scaledBound(pcm[i - 1], 0.2)))) {
                        i += s_offset;
                        if (lastbtype == 1) {
                            lastbtype = 2;
                            markers[i] = 2;
                        } else {
                            lastbtype = 1;
                            markers[i] = 1;
                        }
                    } else {
                        i += l_offset;
                        if (lastbtype == 1) {
                            lastbtype = 2;
                            markers[i] = 2;
                        } else {
                            lastbtype = 1;
                            markers[i] = 1;
                        }
                    }
                } else if (l_offset > 0) {
                    i += l_offset;
                    if (lastbtype == 1) {
                        lastbtype = 2;
                        markers[i] = 2;
                    } else {
                        lastbtype = 1;
                        markers[i] = 1;
                    }
                }
            }
        } else if (detectLevel == 3) {

            // Threshhold AutoAdjustDetection Method
            int[] temp_buf = new int[length];
            for (int i = 1; i < length; i++) {
                temp_buf[i] = Math.abs(pcm[i] - pcm[i - 1]);
            }

            PeakFinder p_shorter = new PeakFinder();
            PeakFinder p_longer = new PeakFinder();
            int lastbtype = 0;

            // Works on |pcm[i] - pcm[i - 1]|, without mode 4's 3-sample skip.
            for (int i = startpos; i < length - (baseUnit * 10); i++) {
                p_shorter.findPeak(temp_buf, i, (int) (baseUnit * 1.5));
                p_longer.findPeak (temp_buf, i, (int) (baseUnit * 2.5));
                int s_offset = p_shorter.offset;
                int l_offset = p_longer.offset;
                int s_max = p_shorter.peakValue;
                int l_max = p_longer.peakValue;

                if (l_offset == 0) break;
                if (s_offset == l_offset) {
                    i += s_offset;
                    if (lastbtype == 1) {
                        lastbtype = 2;
                        markers[i] = 2;
                    } else {
                        lastbtype = 1;
                        markers[i] = 1;
                    }
                } else if (s_offset > 0) {
                    // Here a true condition picks the longer peak, using 30% of its value or 50%
                    // of the previous difference.
                    if (s_max < 20000 && (s_max < scaledBound(l_max, 0.3) || s_max < scaledBound(temp_buf[i - 1], 0.5))) {
                        i += l_offset;
                        if (lastbtype == 1) {
                            lastbtype = 2;
                            markers[i] = 2;
                        } else {
                            lastbtype = 1;
                            markers[i] = 1;
                        }
                    } else {
                        i += s_offset;
                        if (lastbtype == 1) {
                            lastbtype = 2;
                            markers[i] = 2;
                        } else {
                            lastbtype = 1;
                            markers[i] = 1;
                        }
                    }
                } else if (l_offset > 0) {
                    i += l_offset;
                    if (lastbtype == 1) {
                        lastbtype = 2;
                        markers[i] = 2;
                    } else {
                        lastbtype = 1;
                        markers[i] = 1;
                    }
                }
            }
        }

        // Walk to the (bitsPerFrame + 1)-th rising marker; bit recovery
        // starts there.
        int cnt = 0;
        int val = 0;
        // val becomes the first rising marker, and reaching the 11th moves it there. With fewer
        // markers, val stays at the first one, or at 0 if there are none.
        for (; startpos < length; startpos++) {
            if (markers[startpos] == 1) {
                cnt++;
            }

            if (1 == cnt && 0 == val) {
                val = startpos;
            } else if (cnt == (bitsPerFrame + 1)) {
                val = startpos;
                break;
            }
        }

        // main data frame..
        int p_current = doubleUnit;
        int p_prev = doubleUnit;

        // Now walk the marker stream to derive the bit pulse train in pos_bits.
        pos_bits[val] = 1;
        int gtype = 1;
        int lastbpos = val;
        int sinceLast, s;

        // The next marker is searched from halfUnit to tripleUnit samples after gi, so gap is 5 to
        // 33, and 33 also means none was found. sinceLast is the distance back to the last bit
        // position.
        for (int gi = val + 1; gi < length - tripleUnit; gi = s + 1) {
            if (markers[gi] != 0) {
                sinceLast = gi - lastbpos;
                // find next marker
                for (s = halfUnit + gi; s < tripleUnit + gi && markers[s] == 0; s++) {
                }
                int gap = s - gi;

                // A gap of 27.5 or more ends the train after writing the final bit marks.
                if (gap >= 1.25 * p_current) {
                    if (sinceLast < p_current * 0.75) {
                        if (gtype == 1) {
                            pos_bits[gi] = 2;
                            pos_bits[gi + sinceLast] = 1;
                            break;
                        }
                        if (gtype == 2) {
                            pos_bits[gi] = 1;
                            pos_bits[gi + sinceLast] = 2;
                        }
                        break;
                    }
                    if (gtype == 1) {
                        pos_bits[lastbpos + (sinceLast / 2)] = 2;
                        pos_bits[gi] = 1;
                        break;
                    }
                    if (gtype == 2) {
                        pos_bits[lastbpos + (sinceLast / 2)] = 1;
                        pos_bits[gi] = 2;
                    }
                    break;
                }
                // If sinceLast + gap is under 27.5, gi and the next marker form one pair of bit
                // marks, and scanning resumes after s.
                if (!(sinceLast + gap < 1.25 * p_current)) {
                    if (sinceLast + gap >= 1.25 * p_current && sinceLast + gap < 1.75 * p_current) {
                        if (sinceLast >= gap) {
                            if (gtype == 1) {
                                pos_bits[lastbpos + (sinceLast / 2)] = 2;
                                pos_bits[gi] = 1;
                            } else if (gtype == 2) {
                                pos_bits[lastbpos + (sinceLast / 2)] = 1;
                                pos_bits[gi] = 2;
                            }
                        } else if (gtype == 1) {
                            pos_bits[gi] = 2;
                            // Only this branch alternates gtype.
                            gtype = 2;
                        } else if (gtype == 2) {
                            pos_bits[gi] = 1;
                            gtype = 1;
                        }
                        // s-- makes the next gi equal s, so that marker is examined itself.
                        s--;
                        lastbpos = gi;
                        continue;
                    }
                    if (sinceLast + gap >= 1.75 * p_current && sinceLast + gap < 2.5 * p_current) {
                        if (gtype == 1) {
                            pos_bits[lastbpos + (sinceLast / 2)] = 2;
                            pos_bits[gi] = 1;
                        } else if (gtype == 2) {
                            pos_bits[lastbpos + (sinceLast / 2)] = 1;
                            pos_bits[gi] = 2;
                        }
                        s--;
                        lastbpos = gi;
                        continue;
                    }
                    // From 55 up, the train ends. A last pair is written only if sinceLast is under
                    // 27.5.
                    if (sinceLast + gap >= 2.5 * p_current) {
                        if (sinceLast < 0.75 * p_current) {
                            if (gtype == 1) {
                                pos_bits[gi] = 2;
                                pos_bits[gi + sinceLast] = 1;
                                break;
                            }
                            if (gtype == 2) {
                                pos_bits[gi] = 1;
                                pos_bits[gi + sinceLast] = 2;
                            }
                            break;
                        }
                        if (sinceLast < p_current * 1.25) {
                            if (gtype == 1) {
                                pos_bits[lastbpos + (sinceLast / 2)] = 2;
                                pos_bits[gi] = 1;
                                break;
                            }
                            if (gtype == 2) {
                                pos_bits[lastbpos + (sinceLast / 2)] = 1;
                                pos_bits[gi] = 2;
                            }
                        }
                    }
                    break;
                }
                if (gtype == 1) {
                    pos_bits[gi] = 2;
                    pos_bits[s] = 1;
                } else if (gtype == 2) {
                    pos_bits[gi] = 1;
                    pos_bits[s] = 2;
                }
                lastbpos = s;
            } else {
                s = gi;
            }
        }

        // Find the first gap of at least 1.25 periods; the marker after it
        // fixes which pulse type carries the bits and which marker means 0.
        int i = val + 1;
        int zeroType;
        byte waiting;
        int tail;
        while (true) {
            if (i >= length - tripleUnit) {
                zeroType = 2;
                waiting = 0;
                tail = 0;
                break;
            }
            if (markers[i] != 0) {
                int span = i - val;
                for (tail = halfUnit + i; tail < tripleUnit + i && markers[tail] == 0; tail++) {
                }
                if (span + (tail - i) >= 1.25 * p_prev) {
                    waiting = pos_bits[tail];
                    // A falling marker here makes rising markers the zeros; otherwise falling
                    // markers are the zeros.
                    zeroType = markers[tail] == 2 ? 1 : 2;
                    break;
                }
                // tail - 1 followed by i++ resumes at the next marker itself.
                tail--;
                val = i;
                i = tail;
            }
            i++;
        }

        int endpos = 0;
        // Each matching sample yields one bit and skips the next halfUnit - 1 samples. Reading
        // stops at payloadBytes * 8 = 1336 bits, below the 1600 that bits holds.
        for (int j = tail + 1; j < length; j++) {
            if (pos_bits[j] == waiting) {
                if (markers[j] == zeroType) {
                    if (endpos < bits.length) {
                        bits[endpos] = 0;
                        endpos++;
                        if (endpos == payloadBytes * 8) break;
                    }
                } else if (endpos < bits.length) {
                    bits[endpos] = 1;
                    endpos++;
                    if (endpos == payloadBytes * 8) break;
                }
                j += (halfUnit - 1);
            }
        }

        // Pack whole bytes, most significant bit first
        int bitCount = endpos / 8 * 8;
        int byteCount = 0;
        int mask = 128;
        int idx = 0;
        for (int j = 0; j < bitCount; j++) {
            if (mask == 128) byteCount++;
            if (bits[j] > 0) results[idx] |= mask;

            mask >>= 1;
            if (mask == 0) {
                mask = 128;
                idx++;
            }
        }
        lengths[0] = byteCount;
        return results;
    }

    private static int findNegativePeak(short[] data, int start, int end, int scan) {
        int m = 0;
        int pos = start;

        while (start < (end - scan)) {
            if (data[start + scan - 1] < 0 && (data[start] - (data[start + scan - 1])) > m) {
                m = data[start] - (data[start + scan - 1]);
                pos = start;
            }
            start++;
        }
        return (pos);
    }

    /**
     * Peak magnitude of the first same-sign run from p, at most len samples. A zero at p counts as
     * negative, and zeros never end the run. isMute halves it, otherwise 2/3 is taken: a peak of
     * 9000 gives 4500 or 6000.
     */
    private static int estimateAmplitude(short[] pcm, int p, int len, boolean isMute) {
        int peak = 0;
        if (isMute) {
            boolean positive = false;
            if (pcm[p] > 0) {
                positive = true;
            }
            for (int i = 0; i < len; i++) {
                int s = pcm[i + p];
                if (positive && s < 0) {
                    break;
                }
                if ((!positive) && s > 0) {
                    break;
                }
                if (s < 0) {
                    s = -s;
                }
                if (peak < s) {
                    peak = s;
                }
            }
            return peak / 2;
        } else {
            boolean positive = false;
            if (pcm[p] > 0) {
                positive = true;
            }
            for (int i = 0; i < len; i++) {
                int s = pcm[i + p];
                if (positive && s < 0) {
                    break;
                }
                if ((!positive) && s > 0) {
                    break;
                }
                if (s < 0) {
                    s = -s;
                }
                if (peak < s) {
                    peak = s;
                }
            }
            peak *= 2;
            peak /= 3;
            return peak;
        }
    }

    public static boolean detectEndPulse(short[] data, int start, int end) {
        boolean found = false;

        boolean positive = true;
        int     width;
        while (start < (end - 50)) {
            width = measureRun(data, start, start + 50, averageAmplitude(data, start, start + 50), positive);
            positive = !positive;
            // The window is 50, so a width above 45 means no crossing in at least 46 samples.
            if (width > 45) {
                _Debug("EndPulse ++++:" + width);

                found = true;
                break;
            }
            start += width;
        }
        return found;
    }

    /**
     * Unlike measureRun there is no window. It may scan to the end of data and then returns the
     * remaining length.
     */
    private static int measureRunAbove(short[] data, int start, int th, boolean sign) {
        if (sign) {
            for (int i = start; i < data.length; i++) {
                if (data[i] > th) return (i - start);
            }
        } else {
            for (int i = start; i < data.length; i++) {
                if (data[i] < -th) return (i - start);
            }
        }
        return (data.length - start);
    }

    // Mean absolute amplitude over [s, e), scaled by 2/3 when above 500,
    // otherwise 500. Also 500 when the range is empty or s is not positive.
    private static int averageAmplitude(short[] data, int s, int e) {
        int amp = 500;
        if (e <= s || s <= 0) return amp;

        for (int i = s, sum = 0; i < e; i++) {
            int x = data[i];
            sum += x > 0 ? x : -x;
            if (i == e - 1) {
                amp = sum / (e - s);
            }
        }
        // Example: mean 1200 gives 800, mean 600 gives 400, and a mean of 500 or less gives 500.
        // The result is never below 334.
        if (amp > 500) amp = (amp * 2) / 3; else amp = 500;
        return amp;
    }

    /**
     * Finds the highest local peak of at least 5000 in a window; offset
     * is relative to the window start.
     */
    static class PeakFinder {
        int offset;
        int peakValue;

        public PeakFinder() {
            offset = 0;
            peakValue = 0;
        }

        /** int-array variant. */
        public void findPeak(int[] data, int start, int width) {
            int upperIdx = start;
            int peakV = 5000;

            // A peak must be at least 5000, at least its three predecessors, and strictly above
            // its three successors. Later equal peaks replace earlier ones. The scan starts 5
            // samples in, so offset 0 means none was found, and peakValue is then 5000.
            for (int i = start + halfUnit; i < (start + width); i++) {
                if (data[i] <  peakV)              continue;
                if (data[i] <  data[i - 1])        continue;
                if (data[i] <  data[i - 2])        continue;
                if (data[i] <  data[i - 3])        continue;
                if (data[i] <= data[i + 1])        continue;
                if (data[i] <= data[i + 2])        continue;
                if (data[i] <= data[i + 3])        continue;
                peakV = data[i];
                upperIdx = i;
            }
            offset  = upperIdx - start;
            peakValue = peakV;
        }

        /** short[] variant. */
        public void findPeak(short[] data, int start, int width) {
            int upperIdx = start;
            short peakV = 5000;

            for (int i = start + halfUnit; i < (start + width); i++) {
                if (data[i] <  peakV)              continue;
                if (data[i] <  data[i - 1])        continue;
                if (data[i] <  data[i - 2])        continue;
                if (data[i] <  data[i - 3])        continue;
                if (data[i] <= data[i + 1])        continue;
                if (data[i] <= data[i + 2])        continue;
                if (data[i] <= data[i + 3])        continue;
                peakV = data[i];
                upperIdx = i;
            }
            offset  = upperIdx - start;
            peakValue = peakV;
        }
    }
}
