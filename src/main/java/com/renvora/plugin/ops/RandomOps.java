/*
 * Produces random Chinese and English names and nicknames from the random data SDK, returning
 * either one string or a JSON array string of several. Each SDK source sits in a static Kotlin
 * Lazy holder that builds it on the first getter call and reuses it afterwards; the name and
 * nickname methods draw on the person-info source. Counts pass through clampCount and lengths
 * through clampLength before reaching the SDK. As a result, zero, negative or oversized values are
 * turned into usable ones rather than rejected.
 */
package com.renvora.plugin.ops;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.github.yindz.random.RandomSource;
import io.github.yindz.random.source.AreaSource;
import io.github.yindz.random.source.DateTimeSource;
import io.github.yindz.random.source.EducationSource;
import io.github.yindz.random.source.FinancialSource;
import io.github.yindz.random.source.InternetSource;
import io.github.yindz.random.source.LanguageSource;
import io.github.yindz.random.source.NumberSource;
import io.github.yindz.random.source.OtherSource;
import io.github.yindz.random.source.PersonInfoSource;
import io.github.yindz.random.source.SportSource;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

/**
 * 随机数据 Ops。
 * 底层通过 io.github.yindz random SDK 访问各类数据源，各数据源延迟创建。
 */
public final class RandomOps {
    public static final RandomOps INSTANCE = new RandomOps();
    private RandomOps() {}

    /**
     * Bounds that clampLength applies to any positive length.
     */
    private static final int MIN_LENGTH = 1;
    private static final int MAX_LENGTH = 32;

    /**
     * Upper limit that clampCount puts on batch sizes.
     */
    private static final int MAX_BATCH_COUNT = 100;
    /**
     * Defaults used when a length is non-positive: 6 for Chinese and pinyin nicknames, 8 for
     * English nicknames.
     */
    private static final int DEFAULT_NICK_LENGTH = 6;
    private static final int DEFAULT_ENGLISH_NICK_LENGTH = 8;

    /**
     * One holder per source type, typed by the source it builds on first use.
     */
    private static final Lazy<PersonInfoSource> personInfoLazy =
        LazyKt.lazy(new Function0<PersonInfoSource>() {
            @Override public PersonInfoSource invoke() {
                return RandomSource.personInfoSource();
            }
        });

    private static final Lazy<InternetSource> internetSourceLazy =
        LazyKt.lazy(new Function0<InternetSource>() {
            @Override public InternetSource invoke() {
                return RandomSource.internetSource();
            }
        });

    private static final Lazy<LanguageSource> languageSourceLazy =
        LazyKt.lazy(new Function0<LanguageSource>() {
            @Override public LanguageSource invoke() {
                return RandomSource.languageSource();
            }
        });

    private static final Lazy<NumberSource> numberSourceLazy =
        LazyKt.lazy(new Function0<NumberSource>() {
            @Override public NumberSource invoke() {
                return RandomSource.numberSource();
            }
        });

    private static final Lazy<AreaSource> areaSourceLazy =
        LazyKt.lazy(new Function0<AreaSource>() {
            @Override public AreaSource invoke() {
                return RandomSource.areaSource();
            }
        });

    private static final Lazy<EducationSource> educationSourceLazy =
        LazyKt.lazy(new Function0<EducationSource>() {
            @Override public EducationSource invoke() {
                return RandomSource.educationSource();
            }
        });

    private static final Lazy<FinancialSource> financialSourceLazy =
        LazyKt.lazy(new Function0<FinancialSource>() {
            @Override public FinancialSource invoke() {
                return RandomSource.financialSource();
            }
        });

    private static final Lazy<DateTimeSource> dateTimeSourceLazy =
        LazyKt.lazy(new Function0<DateTimeSource>() {
            @Override public DateTimeSource invoke() {
                return RandomSource.dateTimeSource();
            }
        });

    private static final Lazy<SportSource> sportSourceLazy =
        LazyKt.lazy(new Function0<SportSource>() {
            @Override public SportSource invoke() {
                return RandomSource.sportSource();
            }
        });

    private static final Lazy<OtherSource> otherSourceLazy =
        LazyKt.lazy(new Function0<OtherSource>() {
            @Override public OtherSource invoke() {
                return RandomSource.otherSource();
            }
        });

    /**
     * getValue runs the holder's invoke on the first call only, and LazyKt.lazy without a mode
     * synchronizes that step, so each source is built at most once even under concurrent first
     * calls.
     */
    private PersonInfoSource getPersonInfo() { return personInfoLazy.getValue(); }
    private InternetSource getInternetSource() { return internetSourceLazy.getValue(); }
    private LanguageSource getLanguageSource() { return languageSourceLazy.getValue(); }
    private NumberSource getNumberSource() { return numberSourceLazy.getValue(); }
    private AreaSource getAreaSource() { return areaSourceLazy.getValue(); }
    private EducationSource getEducationSource() { return educationSourceLazy.getValue(); }
    private FinancialSource getFinancialSource() { return financialSourceLazy.getValue(); }
    private DateTimeSource getDateTimeSource() { return dateTimeSourceLazy.getValue(); }
    private SportSource getSportSource() { return sportSourceLazy.getValue(); }
    private OtherSource getOtherSource() { return otherSourceLazy.getValue(); }

    /**
     * A non-positive length means use defaultLength, e.g. 0 with default 6 gives 6; other values
     * pass through RangesKt.coerceIn with bounds 1 and 32.
     */
    private int clampLength(int length, int defaultLength) {
        if (length <= 0) return defaultLength;
        return RangesKt.coerceIn(length, MIN_LENGTH, MAX_LENGTH);
    }

    private int clampCount(int count) {
        // Non-positive counts become 1 and counts above 100 become 100; for example, 0 gives 1,
        // 250 gives 100 and 7 stays 7.
        if (count <= 0) return 1;
        return Math.min(count, MAX_BATCH_COUNT);
    }

    // ===== 人员信息：姓名 =====

    public String englishName() {
        return getPersonInfo().randomEnglishName();
    }

    public String chineseName() {
        return getPersonInfo().randomChineseName();
    }

    public String maleChineseName() {
        return getPersonInfo().randomMaleChineseName();
    }

    public String femaleChineseName() {
        return getPersonInfo().randomFemaleChineseName();
    }

    public String chineseNameByGender(int gender) {
        // Gender 1 picks a male name and 2 a female name; any other value, including 0 and
        // negatives, picks an unrestricted one.
        switch (gender) {
            case 1:
                return maleChineseName();
            case 2:
                return femaleChineseName();
            default:
                return chineseName();
        }
    }

    public String chineseNames(int count, int gender) {
        // Each array element comes from a separate SDK call, so chineseNames(0, 2) still returns a
        // one-element array holding a female name, and chineseNames(500, 1) returns 100 male
        // names.
        int safe = clampCount(count);
        org.json.JSONArray array = new org.json.JSONArray();
        for (int i = 0; i < safe; i++) {
            array.put(chineseNameByGender(gender));
        }
        return array.toString();
    }

    public String chineseNames(int count) {
        // Gender 0 falls through to the unrestricted branch of chineseNameByGender.
        return chineseNames(count, 0);
    }

    // ===== 人员信息：昵称 =====

    public String chineseNickName(int length) {
        // For example, length 0 becomes 6, 40 becomes 32 and 10 stays 10 before reaching the SDK.
        int safe = clampLength(length, DEFAULT_NICK_LENGTH);
        return getPersonInfo().randomChineseNickName(safe);
    }

    public String chineseNickName() {
        // 6 is positive and within 1 to 32, so clampLength passes it through unchanged.
        return chineseNickName(DEFAULT_NICK_LENGTH);
    }

    public String chineseNickNames(int count, int length) {
        int safeCount = clampCount(count);
        // The length is clamped once before the loop, so every nickname in the batch is requested
        // with the same length.
        int safeLength = clampLength(length, DEFAULT_NICK_LENGTH);
        org.json.JSONArray array = new org.json.JSONArray();
        for (int i = 0; i < safeCount; i++) {
            array.put(getPersonInfo().randomChineseNickName(safeLength));
        }
        return array.toString();
    }

    public String chineseNickNames(int count) {
        return chineseNickNames(count, DEFAULT_NICK_LENGTH);
    }

    public String englishNickName(int length) {
        // Uses the English default, so englishNickName(0) requests a length of 8 where
        // chineseNickName(0) requests 6.
        int safe = clampLength(length, DEFAULT_ENGLISH_NICK_LENGTH);
        return getPersonInfo().randomNickName(safe);
    }

    public String englishNickName() {
        return englishNickName(DEFAULT_ENGLISH_NICK_LENGTH);
    }

    public String pinyinNickName(int length) {
        // Shares the Chinese default of 6 for non-positive lengths and is still capped at 32.
        int safe = clampLength(length, DEFAULT_NICK_LENGTH);
        return getPersonInfo().randomPinyinNickName(safe);
    }

    public String pinyinNickName() {
        return pinyinNickName(DEFAULT_NICK_LENGTH);
    }

    public String qqNickName() {
        // Takes no length, so nothing here is clamped and the SDK alone decides the result.
        return getPersonInfo().randomQQNickName();
    }
}
