/*
 * Singleton facade over Blankj RegexUtils for validating, extracting from, replacing in and
 * splitting text, plus a local HTML-tag check built on a Kotlin Regex. Most methods turn a null
 * input into an empty string before calling RegexUtils, but the two isMobileExact overloads and
 * isMobileSimple pass input through unchanged. Methods that return a String or an array check the
 * library result with Kotlin intrinsics, which throw rather than pass null back. The
 * email-provider helpers return false or an empty string early for null or empty arguments.
 */
package com.renvora.plugin.ops;

import com.blankj.utilcode.util.RegexUtils;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 正则表达式操作大类：提取、替换、分割、判断
 */
public final class RegexOps {
    private RegexOps() {}
    public static final RegexOps INSTANCE = new RegexOps();

    /** 判断是否为日期 */
    public boolean isDate(@Nullable String input) {
        // A null input is checked as an empty string, so null always gets the same answer as an
        // empty string.
        return RegexUtils.isDate(input == null ? "" : input);
    }

    /** 判断是否为邮箱 */
    public boolean isEmail(@Nullable String input) {
        return RegexUtils.isEmail(input == null ? "" : input);
    }

    /**
     * 判断邮箱是否来自任一指定邮箱提供商
     * @param email    邮箱
     * @param emails   邮箱提供商列表
     */
    public boolean isFromAnyOfEmailProviders(@Nullable String email, @Nullable String[] emails) {
        // Returns false before calling the library when the address is missing or the provider
        // array is empty; for example, emails = {} gives false for any address.
        if (email == null || email.isEmpty() || emails == null || emails.length == 0) return false;
        return RegexUtils.isFromAnyOfEmailProviders(email, emails);
    }

    /**
     * 判断邮箱是否来自指定邮箱提供商
     * @param email    邮箱
     * @param provider 邮箱提供商
     */
    public boolean isFromEmailProvider(@Nullable String email, @Nullable String provider) {
        // Same early false as above for a missing address or a missing provider.
        if (email == null || email.isEmpty() || provider == null || provider.isEmpty()) return false;
        return RegexUtils.isFromEmailProvider(email, provider);
    }

    /** 判断是否为 HTML */
    public static boolean isHtml(@Nullable String input) {
        // Blank text such as "  " is rejected first. Otherwise a single tag anywhere, as in "x
        // <br/> y", is enough, because containsMatchIn searches the text instead of matching all
        // of it.
        if (input == null || StringsKt.isBlank(input)) return false;
        return HTML_TAG_PATTERN.containsMatchIn(input);
    }

    /** 判断是否为15位身份证号码 */
    public boolean isIDCard15(@Nullable String input) {
        return RegexUtils.isIDCard15(input == null ? "" : input);
    }

    /** 判断是否为18位身份证号码 */
    public boolean isIDCard18(@Nullable String input) {
        return RegexUtils.isIDCard18(input == null ? "" : input);
    }

    /** 判断是否为18位精确身份证号码 */
    public boolean isIDCard18Exact(@Nullable String input) {
        return RegexUtils.isIDCard18Exact(input == null ? "" : input);
    }

    /** 判断是否为 IP 地址 */
    public boolean isIP(@Nullable String input) {
        return RegexUtils.isIP(input == null ? "" : input);
    }

    /** 判断字符串是否匹配正则表达式 */
    public boolean isMatch(@NotNull String pattern, @Nullable String input) {
        // A null pattern throws here, before RegexUtils is called.
        Intrinsics.checkNotNullParameter(pattern, "pattern");
        return RegexUtils.isMatch(pattern, input == null ? "" : input);
    }

    /** 判断是否为大陆手机号码 */
    public boolean isMobileExact(@Nullable String input) {
        // Unlike most checks, this input goes to the library as it is, including null.
        return RegexUtils.isMobileExact(input);
    }

    /**
     * 判断是否为大陆手机号码
     * @param regex 自定义手机号段，如：["134", "135", ...]
     */
    public boolean isMobileExact(@Nullable String input, @Nullable String[] regex) {
        // A null prefix array is passed on as null; otherwise the array is turned into a List for
        // the library.
        return RegexUtils.isMobileExact(input, regex == null ? null : ArraysKt.toList(regex));
    }

    /** 判断是否为大陆手机号码 */
    public boolean isMobileSimple(@Nullable String input) {
        return RegexUtils.isMobileSimple(input);
    }

    /** 判断是否为固定电话 */
    public boolean isTel(@Nullable String input) {
        return RegexUtils.isTel(input == null ? "" : input);
    }

    /** 判断是否为 URL */
    public boolean isURL(@Nullable String input) {
        return RegexUtils.isURL(input == null ? "" : input);
    }

    /** 判断是否为用户名 */
    public boolean isUsername(@Nullable String input) {
        return RegexUtils.isUsername(input == null ? "" : input);
    }

    /** 判断是否为汉字 */
    public boolean isZh(@Nullable String input) {
        return RegexUtils.isZh(input == null ? "" : input);
    }

    /** 从邮箱中提取邮箱提供商 */
    public String extractEmailProvider(@Nullable String email) {
        if (email == null || email.isEmpty()) return "";
        String ret = RegexUtils.extractEmailProvider(email);
        // Throws if the library returns null, so callers always get a non-null String.
        Intrinsics.checkNotNullExpressionValue(ret, "extractEmailProvider(...)");
        return ret;
    }

    /** 从邮箱中提取邮箱用户名 */
    public String extractEmailUsername(@Nullable String email) {
        if (email == null || email.isEmpty()) return "";
        String ret = RegexUtils.extractEmailUsername(email);
        Intrinsics.checkNotNullExpressionValue(ret, "extractEmailUsername(...)");
        return ret;
    }

    /** 获取正则匹配的所有字符串 */
    public String[] getMatches(@NotNull String pattern, @Nullable String input) {
        Intrinsics.checkNotNullParameter(pattern, "pattern");
        // Intrinsics.checkNotNull throws if the library returns null; otherwise the list becomes a
        // String array of the same length.
        List<String> ret = RegexUtils.getMatches(pattern, input == null ? "" : input);
        Intrinsics.checkNotNull(ret);
        return ret.toArray(new String[0]);
    }

    /** 将正则匹配的所有字符串替换为指定字符串 */
    public String getReplaceAll(@Nullable String input, @NotNull String regex, @NotNull String replacement) {
        Intrinsics.checkNotNullParameter(regex, "regex");
        Intrinsics.checkNotNullParameter(replacement, "replacement");
        String ret = RegexUtils.getReplaceAll(input == null ? "" : input, regex, replacement);
        Intrinsics.checkNotNullExpressionValue(ret, "getReplaceAll(...)");
        return ret;
    }

    /** 将正则匹配的第一个字符串替换为指定字符串 */
    public String getReplaceFirst(@Nullable String input, @NotNull String regex, @NotNull String replacement) {
        Intrinsics.checkNotNullParameter(regex, "regex");
        Intrinsics.checkNotNullParameter(replacement, "replacement");
        String ret = RegexUtils.getReplaceFirst(input == null ? "" : input, regex, replacement);
        Intrinsics.checkNotNullExpressionValue(ret, "getReplaceFirst(...)");
        return ret;
    }

    /** 用正则表达式分割字符串 */
    public String[] getSplits(@Nullable String input, @NotNull String regex) {
        Intrinsics.checkNotNullParameter(regex, "regex");
        String[] ret = RegexUtils.getSplits(input == null ? "" : input, regex);
        Intrinsics.checkNotNullExpressionValue(ret, "getSplits(...)");
        return ret;
    }

    /**
     * Matches an opening, closing or self-closing tag whose name starts with a letter, or a
     * DOCTYPE declaration, in any letter case. For example, "<DIV class=a>" and "</p>" match, but
     * "< p>" and "<1>" do not.
     */
    private static final Regex HTML_TAG_PATTERN = new Regex(
        "</?[a-zA-Z][a-zA-Z0-9]*(\\s[^>]*)?/?>|<!DOCTYPE[^>]*>", RegexOption.IGNORE_CASE
    );
}
