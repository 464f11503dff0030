/*
 * Loads a whole MP3 file into memory, skips any leading ID3v2 tag, and scans for Layer III frame
 * headers, recording each frame's offset and length in two parallel lists. The first valid header
 * also fixes sampleRate and samplesPerFrame. Only create builds an instance, and it runs the scan
 * before returning, so numFrames and WriteFile always see the finished lists.
 */
package com.fenraria.fenraria.ringToneMaker

import java.io.File

/**
 * An MP3 file read as its MPEG audio frames, so that a run of whole frames can be written out
 * unchanged. sampleRate and samplesPerFrame come from the frame headers.
 */
class SoundFile private constructor(private val data: ByteArray) {

    /** Told the share of the file read so far; returning false stops the reading. */
    interface ProgressListener {
        fun reportProgress(fractionComplete: Double): Boolean
    }

    var sampleRate = 0
        private set
    var samplesPerFrame = 0
        private set
    private val frameOffsets = ArrayList<Int>()
    private val frameLengths = ArrayList<Int>()

    val numFrames: Int
        get() = frameOffsets.size

    private fun readFrames(listener: ProgressListener?) {
        var pos = 0
        // An ID3v2 tag: "ID3", version, flags, then a 28-bit size in four 7-bit bytes.
        if (data.size >= 10 && data[0] == 'I'.toByte() && data[1] == 'D'.toByte() && data[2] == '3'.toByte()) {
            // Each size byte contributes only its low 7 bits; e.g. size bytes 00 00 02 01 give
            // 2*128+1 = 257.
            val size = ((data[6].toInt() and 0x7f) shl 21) or ((data[7].toInt() and 0x7f) shl 14) or
                    ((data[8].toInt() and 0x7f) shl 7) or (data[9].toInt() and 0x7f)
            // Frames start after the 10-byte tag header and the tag body, plus 10 more bytes when
            // flag bit 0x10 (footer present) is set.
            pos = 10 + size + (if (data[5].toInt() and 0x10 != 0) 10 else 0)
        }
        while (pos + 4 <= data.size) {
            val length = frameLength(pos)
            // No valid header here, or the frame would run past the end: step one byte and look
            // again rather than stop.
            if (length <= 0 || pos + length > data.size) {
                pos++
                continue
            }
            frameOffsets.add(pos)
            frameLengths.add(length)
            pos += length
            // Progress is the fraction of bytes consumed; a listener returning false ends the
            // scan, keeping only the frames found so far.
            if (listener != null && !listener.reportProgress(pos.toDouble() / data.size)) break
        }
    }

    /** The length of the Layer III frame whose header starts at pos, or 0 if none starts there. */
    private fun frameLength(pos: Int): Int {
        val b1 = data[pos].toInt() and 0xff
        val b2 = data[pos + 1].toInt() and 0xff
        val b3 = data[pos + 2].toInt() and 0xff
        if (b1 != 0xff || b2 and 0xe0 != 0xe0) return 0
        val version = (b2 shr 3) and 3 // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        if (version == 1 || (b2 shr 1) and 3 != 1) return 0 // layer bits 01: Layer III
        val bitrateIndex = b3 shr 4
        val rateIndex = (b3 shr 2) and 3
        if (bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return 0
        val mpeg1 = version == 3
        val bitrate = (if (mpeg1) MPEG1_BITRATES else MPEG2_BITRATES)[bitrateIndex] * 1000
        // The base rate is halved for MPEG-2 and quartered for MPEG-2.5; e.g. rate index 0 under
        // MPEG-2 gives 44100 shr 1 = 22050.
        val rate = SAMPLE_RATES[rateIndex] shr (if (mpeg1) 0 else if (version == 2) 1 else 2)
        val padding = (b3 shr 1) and 1
        // Only the first accepted header sets these, so later frames with other values do not
        // change them.
        if (sampleRate == 0) {
            sampleRate = rate
            samplesPerFrame = if (mpeg1) 1152 else 576
        }
        // E.g. MPEG-1, bitrate index 9 (128 kbps), 44100 Hz, no padding: 144*128000/44100 = 417
        // bytes after integer division.
        return (if (mpeg1) 144 else 72) * bitrate / rate + padding
    }

    /** Writes numFrames whole frames from startFrame on, byte for byte, into outFile. */
    fun WriteFile(outFile: File?, startFrame: Int, numFrames: Int) {
        // Both ends are clamped to the recorded frames, so a start past the end or a count running
        // over writes fewer frames, and a negative count writes none.
        val first = startFrame.coerceIn(0, frameOffsets.size)
        val last = (first + numFrames).coerceIn(first, frameOffsets.size)
        outFile!!.outputStream().use { out ->
            for (i in first until last) out.write(data, frameOffsets[i], frameLengths[i])
        }
    }

    companion object {
        private val MPEG1_BITRATES = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val MPEG2_BITRATES = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        private val SAMPLE_RATES = intArrayOf(44100, 48000, 32000)

        fun create(path: String, listener: ProgressListener?): SoundFile {
            val soundFile = SoundFile(File(path).readBytes())
            soundFile.readFrames(listener)
            return soundFile
        }
    }
}
