/*
 * Maps each codec kind to a fixed integer code and back again. Each constant keeps the int passed
 * to its constructor, getId reads that int, and getById scans all constants for a matching code.
 * Video codes are plain literals counting up from 1. The PCM, ADPCM, AMR, RealAudio, DPCM, audio
 * and subtitle groups are built from private base offsets, declared at the end and spaced 0x1000
 * apart. The last four constants use literal codes from 0x18000 up. The only state is the
 * per-constant ids, which only the constructor writes, so no call order is needed.
 */
package ru.quasatec.player;

public enum CodecID {
  /**
   * Code 0 sits below every other code, so getById(0) returns this constant rather than null.
   */
  CODEC_ID_NONE(0),

  /* video codecs */
    CODEC_ID_MPEG1VIDEO(1),
    /**
     * Video codes are consecutive literals from 1 here through 156 at CODEC_ID_DFA, so each video
     * constant has its own code and all of them stay below PCM_OFFSET (0x10000).
     */
    CODEC_ID_MPEG2VIDEO(2),
    CODEC_ID_MPEG2VIDEO_XVMC(3),
    CODEC_ID_H261(4),
    CODEC_ID_H263(5),
    CODEC_ID_RV10(6),
    CODEC_ID_RV20(7),
    CODEC_ID_MJPEG(8),
    CODEC_ID_MJPEGB(9),
    CODEC_ID_LJPEG(10),
    CODEC_ID_SP5X(11),
    CODEC_ID_JPEGLS(12),
    CODEC_ID_MPEG4(13),
    CODEC_ID_RAWVIDEO(14),
    CODEC_ID_MSMPEG4V1(15),
    CODEC_ID_MSMPEG4V2(16),
    CODEC_ID_MSMPEG4V3(17),
    CODEC_ID_WMV1(18),
    CODEC_ID_WMV2(19),
    CODEC_ID_H263P(20),
    CODEC_ID_H263I(21),
    CODEC_ID_FLV1(22),
    CODEC_ID_SVQ1(23),
    CODEC_ID_SVQ3(24),
    CODEC_ID_DVVIDEO(25),
    CODEC_ID_HUFFYUV(26),
    CODEC_ID_CYUV(27),
    CODEC_ID_H264(28),
    CODEC_ID_INDEO3(29),
    CODEC_ID_VP3(30),
    CODEC_ID_THEORA(31),
    CODEC_ID_ASV1(32),
    CODEC_ID_ASV2(33),
    CODEC_ID_FFV1(34),
    CODEC_ID_4XM(35),
    CODEC_ID_VCR1(36),
    CODEC_ID_CLJR(37),
    CODEC_ID_MDEC(38),
    CODEC_ID_ROQ(39),
    CODEC_ID_INTERPLAY_VIDEO(40),
    CODEC_ID_XAN_WC3(41),
    CODEC_ID_XAN_WC4(42),
    CODEC_ID_RPZA(43),
    CODEC_ID_CINEPAK(44),
    CODEC_ID_WS_VQA(45),
    CODEC_ID_MSRLE(46),
    CODEC_ID_MSVIDEO1(47),
    CODEC_ID_IDCIN(48),
    CODEC_ID_8BPS(49),
    CODEC_ID_SMC(50),
    CODEC_ID_FLIC(51),
    CODEC_ID_TRUEMOTION1(52),
    CODEC_ID_VMDVIDEO(53),
    CODEC_ID_MSZH(54),
    CODEC_ID_ZLIB(55),
    CODEC_ID_QTRLE(56),
    CODEC_ID_SNOW(57),
    CODEC_ID_TSCC(58),
    CODEC_ID_ULTI(59),
    CODEC_ID_QDRAW(60),
    CODEC_ID_VIXL(61),
    CODEC_ID_QPEG(62),
    CODEC_ID_XVID(63),
    CODEC_ID_PNG(64),
    CODEC_ID_PPM(65),
    CODEC_ID_PBM(66),
    CODEC_ID_PGM(67),
    CODEC_ID_PGMYUV(68),
    CODEC_ID_PAM(69),
    CODEC_ID_FFVHUFF(70),
    CODEC_ID_RV30(71),
    CODEC_ID_RV40(72),
    CODEC_ID_VC1(73),
    CODEC_ID_WMV3(74),
    CODEC_ID_LOCO(75),
    CODEC_ID_WNV1(76),
    CODEC_ID_AASC(77),
    CODEC_ID_INDEO2(78),
    CODEC_ID_FRAPS(79),
    CODEC_ID_TRUEMOTION2(80),
    CODEC_ID_BMP(81),
    CODEC_ID_CSCD(82),
    CODEC_ID_MMVIDEO(83),
    CODEC_ID_ZMBV(84),
    CODEC_ID_AVS(85),
    CODEC_ID_SMACKVIDEO(86),
    CODEC_ID_NUV(87),
    CODEC_ID_KMVC(88),
    CODEC_ID_FLASHSV(89),
    CODEC_ID_CAVS(90),
    CODEC_ID_JPEG2000(91),
    CODEC_ID_VMNC(92),
    CODEC_ID_VP5(93),
    CODEC_ID_VP6(94),
    CODEC_ID_VP6F(95),
    CODEC_ID_TARGA(96),
    CODEC_ID_DSICINVIDEO(97),
    CODEC_ID_TIERTEXSEQVIDEO(98),
    CODEC_ID_TIFF(99),
    CODEC_ID_GIF(100),
    CODEC_ID_FFH264(101),
    CODEC_ID_DXA(102),
    CODEC_ID_DNXHD(103),
    CODEC_ID_THP(104),
    CODEC_ID_SGI(105),
    CODEC_ID_C93(106),
    CODEC_ID_BETHSOFTVID(107),
    CODEC_ID_PTX(108),
    CODEC_ID_TXD(109),
    CODEC_ID_VP6A(110),
    CODEC_ID_AMV(111),
    CODEC_ID_VB(112),
    CODEC_ID_PCX(113),
    CODEC_ID_SUNRAST(114),
    CODEC_ID_INDEO4(115),
    CODEC_ID_INDEO5(116),
    CODEC_ID_MIMIC(117),
    CODEC_ID_RL2(118),
    CODEC_ID_8SVX_EXP(119),
    CODEC_ID_8SVX_FIB(120),
    CODEC_ID_ESCAPE124(121),
    CODEC_ID_DIRAC(122),
    CODEC_ID_BFI(123),
    CODEC_ID_CMV(124),
    CODEC_ID_MOTIONPIXELS(125),
    CODEC_ID_TGV(126),
    CODEC_ID_TGQ(127),
    CODEC_ID_TQI(128),
    CODEC_ID_AURA(129),
    CODEC_ID_AURA2(130),
    CODEC_ID_V210X(131),
    CODEC_ID_TMV(132),
    CODEC_ID_V210(133),
    CODEC_ID_DPX(134),
    CODEC_ID_MAD(135),
    CODEC_ID_FRWU(136),
    CODEC_ID_FLASHSV2(137),
    CODEC_ID_CDGRAPHICS(138),
    CODEC_ID_R210(139),
    CODEC_ID_ANM(140),
    CODEC_ID_BINKVIDEO(141),
    CODEC_ID_IFF_ILBM(142),
    CODEC_ID_IFF_BYTERUN1(143),
    CODEC_ID_KGV1(144),
    CODEC_ID_YOP(145),
    CODEC_ID_VP8(146),
    CODEC_ID_PICTOR(147),
    CODEC_ID_ANSI(148),
    CODEC_ID_A64_MULTI(149),
    CODEC_ID_A64_MULTI5(150),
    CODEC_ID_R10K(151),
    CODEC_ID_MXPEG(152),
    CODEC_ID_LAGARITH(153),
    CODEC_ID_PRORES(154),
    CODEC_ID_JV(155),
    /**
     * This is the last video code; codes from 157 up to 0xFFFF belong to no constant, so getById
     * returns null for them.
     */
    CODEC_ID_DFA(156),

    /* various PCM "codecs" */
    CODEC_ID_PCM_S16LE(CodecID.PCM_OFFSET),
    /**
     * CodecID.PCM_OFFSET + 1 evaluates to 0x10001. The qualified form lets these arguments name a
     * static field declared below the constants, where a bare PCM_OFFSET would be rejected as an
     * illegal forward reference. Because the field is a compile-time constant, its value is
     * already fixed when the constants are built.
     */
    CODEC_ID_PCM_S16BE(CodecID.PCM_OFFSET + 1),
    CODEC_ID_PCM_U16LE(CodecID.PCM_OFFSET + 2),
    CODEC_ID_PCM_U16BE(CodecID.PCM_OFFSET + 3),
    CODEC_ID_PCM_S8(CodecID.PCM_OFFSET + 4),
    CODEC_ID_PCM_U8(CodecID.PCM_OFFSET + 5),
    CODEC_ID_PCM_MULAW(CodecID.PCM_OFFSET + 6),
    CODEC_ID_PCM_ALAW(CodecID.PCM_OFFSET + 7),
    CODEC_ID_PCM_S32LE(CodecID.PCM_OFFSET + 8),
    CODEC_ID_PCM_S32BE(CodecID.PCM_OFFSET + 9),
    CODEC_ID_PCM_U32LE(CodecID.PCM_OFFSET + 10),
    CODEC_ID_PCM_U32BE(CodecID.PCM_OFFSET + 11),
    CODEC_ID_PCM_S24LE(CodecID.PCM_OFFSET + 12),
    CODEC_ID_PCM_S24BE(CodecID.PCM_OFFSET + 13),
    CODEC_ID_PCM_U24LE(CodecID.PCM_OFFSET + 14),
    CODEC_ID_PCM_U24BE(CodecID.PCM_OFFSET + 15),
    CODEC_ID_PCM_S24DAUD(CodecID.PCM_OFFSET + 16),
    CODEC_ID_PCM_ZORK(CodecID.PCM_OFFSET + 17),
    CODEC_ID_PCM_S16LE_PLANAR(CodecID.PCM_OFFSET + 18),
    CODEC_ID_PCM_DVD(CodecID.PCM_OFFSET + 19),
    CODEC_ID_PCM_F32BE(CodecID.PCM_OFFSET + 20),
    CODEC_ID_PCM_F32LE(CodecID.PCM_OFFSET + 21),
    CODEC_ID_PCM_F64BE(CodecID.PCM_OFFSET + 22),
    CODEC_ID_PCM_F64LE(CodecID.PCM_OFFSET + 23),
    CODEC_ID_PCM_BLURAY(CodecID.PCM_OFFSET + 24),
    CODEC_ID_PCM_LXF(CodecID.PCM_OFFSET + 25),

    /* various ADPCM codecs */
    CODEC_ID_ADPCM_IMA_QT(CodecID.ADPCM_OFFSET),
    /**
     * ADPCM codes start at ADPCM_OFFSET (0x11000); this expression gives 0x11001, still below
     * AMR_OFFSET.
     */
    CODEC_ID_ADPCM_IMA_WAV(CodecID.ADPCM_OFFSET + 1),
    CODEC_ID_ADPCM_IMA_DK3(CodecID.ADPCM_OFFSET + 2),
    CODEC_ID_ADPCM_IMA_DK4(CodecID.ADPCM_OFFSET + 3),
    CODEC_ID_ADPCM_IMA_WS(CodecID.ADPCM_OFFSET + 4),
    CODEC_ID_ADPCM_IMA_SMJPEG(CodecID.ADPCM_OFFSET + 5),
    CODEC_ID_ADPCM_MS(CodecID.ADPCM_OFFSET + 6),
    CODEC_ID_ADPCM_4XM(CodecID.ADPCM_OFFSET + 7),
    CODEC_ID_ADPCM_XA(CodecID.ADPCM_OFFSET + 8),
    CODEC_ID_ADPCM_ADX(CodecID.ADPCM_OFFSET + 9),
    CODEC_ID_ADPCM_EA(CodecID.ADPCM_OFFSET + 10),
    CODEC_ID_ADPCM_G726(CodecID.ADPCM_OFFSET + 11),
    CODEC_ID_ADPCM_CT(CodecID.ADPCM_OFFSET + 12),
    CODEC_ID_ADPCM_SWF(CodecID.ADPCM_OFFSET + 13),
    CODEC_ID_ADPCM_YAMAHA(CodecID.ADPCM_OFFSET + 14),
    CODEC_ID_ADPCM_SBPRO_4(CodecID.ADPCM_OFFSET + 15),
    CODEC_ID_ADPCM_SBPRO_3(CodecID.ADPCM_OFFSET + 16),
    CODEC_ID_ADPCM_SBPRO_2(CodecID.ADPCM_OFFSET + 17),
    CODEC_ID_ADPCM_THP(CodecID.ADPCM_OFFSET + 18),
    CODEC_ID_ADPCM_IMA_AMV(CodecID.ADPCM_OFFSET + 19),
    CODEC_ID_ADPCM_EA_R1(CodecID.ADPCM_OFFSET + 20),
    CODEC_ID_ADPCM_EA_R3(CodecID.ADPCM_OFFSET + 21),
    CODEC_ID_ADPCM_EA_R2(CodecID.ADPCM_OFFSET + 22),
    CODEC_ID_ADPCM_IMA_EA_SEAD(CodecID.ADPCM_OFFSET + 23),
    CODEC_ID_ADPCM_IMA_EA_EACS(CodecID.ADPCM_OFFSET + 24),
    CODEC_ID_ADPCM_EA_XAS(CodecID.ADPCM_OFFSET + 25),
    CODEC_ID_ADPCM_EA_MAXIS_XA(CodecID.ADPCM_OFFSET + 26),
    CODEC_ID_ADPCM_IMA_ISS(CodecID.ADPCM_OFFSET + 27),
    CODEC_ID_ADPCM_G722(CodecID.ADPCM_OFFSET + 28),
    /* AMR */
    CODEC_ID_AMR_NB(CodecID.AMR_OFFSET),
    /**
     * AMR_OFFSET + 1 is 0x12001, so the AMR pair stays inside the 0x12000 block.
     */
    CODEC_ID_AMR_WB(CodecID.AMR_OFFSET + 1),

    /* RealAudio codecs*/
    CODEC_ID_RA_144(CodecID.RA_OFFSET),
    /**
     * RealAudio codes come from RA_OFFSET, so this one is 0x13001.
     */
    CODEC_ID_RA_288(CodecID.RA_OFFSET + 1),

    /* various DPCM codecs */
    CODEC_ID_ROQ_DPCM(CodecID.DPCM_OFFSET),
    /**
     * DPCM codes are built on DPCM_OFFSET, giving 0x14001 for this expression.
     */
    CODEC_ID_INTERPLAY_DPCM(CodecID.DPCM_OFFSET + 1),
    CODEC_ID_XAN_DPCM(CodecID.DPCM_OFFSET + 2),
    CODEC_ID_SOL_DPCM(CodecID.DPCM_OFFSET + 3),

  /* audio codecs */
    CODEC_ID_MP2(CodecID.AUDIO_OFFSET),
    /**
     * General audio codes start at AUDIO_OFFSET (0x15000), and AUDIO_OFFSET + 1 is 0x15001.
     */
    CODEC_ID_MP3(CodecID.AUDIO_OFFSET + 1),
    CODEC_ID_AAC(CodecID.AUDIO_OFFSET + 2),
    CODEC_ID_AC3(CodecID.AUDIO_OFFSET + 3),
    CODEC_ID_DTS(CodecID.AUDIO_OFFSET + 4),
    CODEC_ID_VORBIS(CodecID.AUDIO_OFFSET + 5),
    CODEC_ID_DVAUDIO(CodecID.AUDIO_OFFSET + 6),
    CODEC_ID_WMAV1(CodecID.AUDIO_OFFSET + 7),
    CODEC_ID_WMAV2(CodecID.AUDIO_OFFSET + 8),
    CODEC_ID_MACE3(CodecID.AUDIO_OFFSET + 9),
    CODEC_ID_MACE6(CodecID.AUDIO_OFFSET + 10),
    CODEC_ID_VMDAUDIO(CodecID.AUDIO_OFFSET + 11),
    CODEC_ID_SONIC(CodecID.AUDIO_OFFSET + 12),
    CODEC_ID_SONIC_LS(CodecID.AUDIO_OFFSET + 13),
    CODEC_ID_FLAC(CodecID.AUDIO_OFFSET + 14),
    CODEC_ID_MP3ADU(CodecID.AUDIO_OFFSET + 15),
    CODEC_ID_MP3ON4(CodecID.AUDIO_OFFSET + 16),
    CODEC_ID_SHORTEN(CodecID.AUDIO_OFFSET + 17),
    CODEC_ID_ALAC(CodecID.AUDIO_OFFSET + 18),
    CODEC_ID_WESTWOOD_SND1(CodecID.AUDIO_OFFSET + 19),
    CODEC_ID_GSM(CodecID.AUDIO_OFFSET + 20),
    CODEC_ID_QDM2(CodecID.AUDIO_OFFSET + 21),
    CODEC_ID_COOK(CodecID.AUDIO_OFFSET + 22),
    CODEC_ID_TRUESPEECH(CodecID.AUDIO_OFFSET + 23),
    CODEC_ID_TTA(CodecID.AUDIO_OFFSET + 24),
    CODEC_ID_SMACKAUDIO(CodecID.AUDIO_OFFSET + 25),
    CODEC_ID_QCELP(CodecID.AUDIO_OFFSET + 26),
    CODEC_ID_WAVPACK(CodecID.AUDIO_OFFSET + 27),
    CODEC_ID_DSICINAUDIO(CodecID.AUDIO_OFFSET + 28),
    CODEC_ID_IMC(CodecID.AUDIO_OFFSET + 29),
    CODEC_ID_MUSEPACK7(CodecID.AUDIO_OFFSET + 30),
    CODEC_ID_MLP(CodecID.AUDIO_OFFSET + 31),
    CODEC_ID_GSM_MS(CodecID.AUDIO_OFFSET + 32),
    CODEC_ID_ATRAC3(CodecID.AUDIO_OFFSET + 33),
    CODEC_ID_VOXWARE(CodecID.AUDIO_OFFSET + 34),
    CODEC_ID_APE(CodecID.AUDIO_OFFSET + 35),
    CODEC_ID_NELLYMOSER(CodecID.AUDIO_OFFSET + 36),
    CODEC_ID_MUSEPACK8(CodecID.AUDIO_OFFSET + 37),
    CODEC_ID_SPEEX(CodecID.AUDIO_OFFSET + 38),
    CODEC_ID_WMAVOICE(CodecID.AUDIO_OFFSET + 39),
    CODEC_ID_WMAPRO(CodecID.AUDIO_OFFSET + 40),
    CODEC_ID_WMALOSSLESS(CodecID.AUDIO_OFFSET + 41),
    CODEC_ID_ATRAC3P(CodecID.AUDIO_OFFSET + 42),
    CODEC_ID_EAC3(CodecID.AUDIO_OFFSET + 43),
    CODEC_ID_SIPR(CodecID.AUDIO_OFFSET + 44),
    CODEC_ID_MP1(CodecID.AUDIO_OFFSET + 45),
    CODEC_ID_TWINVQ(CodecID.AUDIO_OFFSET + 46),
    CODEC_ID_TRUEHD(CodecID.AUDIO_OFFSET + 47),
    CODEC_ID_MP4ALS(CodecID.AUDIO_OFFSET + 48),
    CODEC_ID_ATRAC1(CodecID.AUDIO_OFFSET + 49),
    CODEC_ID_BINKAUDIO_RDFT(CodecID.AUDIO_OFFSET + 50),
    CODEC_ID_BINKAUDIO_DCT(CodecID.AUDIO_OFFSET + 51),
    CODEC_ID_AAC_LATM(CodecID.AUDIO_OFFSET + 52),
    CODEC_ID_QDMC(CodecID.AUDIO_OFFSET + 53),

  /* subtitle codecs */

    CODEC_ID_DVD_SUBTITLE(CodecID.SUBTITLE_OFFSET),
    /**
     * Subtitle codes rise by one per constant, from 0x17000 for DVD_SUBTITLE to SUBTITLE_OFFSET +
     * 9 = 0x17009 for MICRODVD, so each subtitle constant is distinct. For example,
     * getById(0x17002) walks past all earlier constants and returns CODEC_ID_TEXT.
     */
    CODEC_ID_DVB_SUBTITLE(CodecID.SUBTITLE_OFFSET + 1),
    CODEC_ID_TEXT(CodecID.SUBTITLE_OFFSET + 2),
    CODEC_ID_XSUB(CodecID.SUBTITLE_OFFSET + 3),
    CODEC_ID_SSA(CodecID.SUBTITLE_OFFSET + 4),
    CODEC_ID_MOV_TEXT(CodecID.SUBTITLE_OFFSET + 5),
    CODEC_ID_HDMV_PGS_SUBTITLE(CodecID.SUBTITLE_OFFSET + 6),
    CODEC_ID_DVB_TELETEXT(CodecID.SUBTITLE_OFFSET + 7),
    CODEC_ID_SRT(CodecID.SUBTITLE_OFFSET + 8),
    CODEC_ID_MICRODVD(CodecID.SUBTITLE_OFFSET + 9),

  /* other specific kind of codecs */
    CODEC_ID_TTF(0x18000),

    /**
     * From CODEC_ID_TTF on, codes are fixed hex literals rather than offset sums, each opening its
     * own 0x1000 block after the subtitle block.
     */
    CODEC_ID_PROBE(0x19000),

    /**
     * Jumping to 0x20000 leaves the blocks from 0x1A000 to 0x1F000 with no constant, so getById
     * returns null there.
     */
    CODEC_ID_MPEG2TS(0x20000),

    CODEC_ID_FFMETADATA(0x21000);




    /**
     * Numeric code for the constant; only the constructor assigns it, once per constant, and
     * getById compares against it.
     */
    private int id;

    CodecID(int idValue) {
        this.id = idValue;
    }

    /**
     * Returns the code exactly as given to the constructor, e.g. CODEC_ID_H264.getId() is 28 and
     * CODEC_ID_SSA.getId() is 0x17004.
     */
    public int getId() {
        return id;
    }

    /**
     * Reverse lookup by a linear scan over all constants, so every call pays a pass over the whole
     * list in the worst case.
     */
    public static CodecID getById(int value) {
        for (CodecID codecID : CodecID.values()) {
            // The loop returns on the first hit in declaration order, so when more than one
            // constant carries the same code, the one declared earliest is the result.
            if (codecID.getId() == value) {
                return codecID;
            }
        }
        // Codes with no matching constant, such as 157 or any negative number, give null rather
        // than an exception, so callers must check for null.
        return null;
    }

    /**
     * These are the group bases for the constructor arguments above; each is 0x1000 above the one
     * before, except SUBTITLE_OFFSET, which skips 0x16000, a block no constant uses.
     */
    private static final int PCM_OFFSET = 0x10000;
    private static final int ADPCM_OFFSET = 0x11000;
    private static final int AMR_OFFSET = 0x12000;
    private static final int RA_OFFSET = 0x13000;
    private static final int DPCM_OFFSET = 0x14000;
    private static final int AUDIO_OFFSET = 0x15000;
    private static final int SUBTITLE_OFFSET = 0x17000;

}
