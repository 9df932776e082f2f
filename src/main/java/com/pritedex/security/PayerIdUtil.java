/*
 * Builds and verifies numeric ids that end in a two-digit check value computed modulo 99. The old
 * algorithm weights the id's own digits. The other builders add createA of the id to createB of a
 * second number, and for some types createC of a third, then rewrite the id's tail with the
 * zero-padded result; types one to four put a marker digit before it. checkPayerId and
 * checkForAlgorithmCurrectness rebuild the expected id from the received one and compare, so an id
 * passes when its stored tail equals the recomputed one. For marker types three and four,
 * checkPayerId first rejects ids whose embedded year and day of year lie before the current date.
 */
package com.pritedex.security;

import com.pritedex.security.util.calendar.PersianDate;

import java.util.GregorianCalendar;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

public class PayerIdUtil {

    /**
     * Reading from the right, the two check positions are skipped. The next eight digits get
     * weights 8 down to 1 and the following seven get 9 up to 15. The sum modulo 99, zero-padded,
     * replaces the last two characters. Example: "12300" reversed is "00321", giving 3*8 + 2*7 +
     * 1*6 = 44, so the result is "12344". A non-digit character makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static String createCodeDigitForOldAlgorithm(String code) throws ISOException {
        if (code == null || code.equalsIgnoreCase(""))
            return "";
        StringBuffer paramNumberSB = new StringBuffer(code);
        int sumOf = 0;
        // Input longer than 17 characters is returned unchanged, without computing check digits.
        if (paramNumberSB.length() > 17) {
            return code;
        }
        int rem = 0;
        // After reversing, the existing check digits sit at indices 0 and 1, which no case
        // handles, so they never affect the sum.
        paramNumberSB = paramNumberSB.reverse();
        for (int i = 0; i < paramNumberSB.length(); i++) {

            switch (i) {
                case 2:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 8;
                    break;
                case 3:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 7;
                    break;
                case 4:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 6;
                    break;
                case 5:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 5;
                    break;
                case 6:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 4;
                    break;
                case 7:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 3;
                    break;
                case 8:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 2;
                    break;
                case 9:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 1;
                    break;
                case 10:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 9;
                    break;
                case 11:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 10;
                    break;
                case 12:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 11;
                    break;
                case 13:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 12;
                    break;
                case 14:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 13;
                    break;
                case 15:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 14;
                    break;
                case 16:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 15;
                    break;
            }
        }
        // Cutting the reversed front drops the old check digits; the end index is clamped, so a
        // one-character code is removed entirely.
        paramNumberSB = paramNumberSB.replace(0, 2, "");
        // The remainder is 0 to 98, so zeropad always yields exactly two digits.
        rem = sumOf % 99;
        return paramNumberSB.reverse() + ISOUtil.zeropad(String.valueOf(rem), 2);
    }

    /**
     * k = (createA(billId) + createB(paymentId)) mod 99. The last three characters of billId are
     * replaced by the marker "1" and the two-digit k, so the length is kept; input shorter than
     * three characters becomes "1" plus k.
     */
    public static String createCodeDigitForAlgorithmTypeOne(String billId, String paymentId) throws ISOException {

        int mod = 99;

        int a = createA(billId);
        int b = createB(paymentId);
        int k = (a + b) % mod;

        StringBuffer paramNumberSB = new StringBuffer(billId);
        paramNumberSB = paramNumberSB.reverse();
        // Cutting three characters from the reversed front removes the marker position and both
        // check digits of billId.
        paramNumberSB = paramNumberSB.replace(0, 3, "");
        paramNumberSB = paramNumberSB.reverse().append("1");

        return paramNumberSB.toString() + ISOUtil.zeropad(String.valueOf(k), 2);


    }

    /**
     * Same layout as type one, but createC(fromDate) joins the sum and the marker is "2".
     */
    public static String createCodeDigitForAlgorithmTypeTwo(String billId, String paymentId, String fromDate) throws ISOException {

        int mod = 99;

        int a = createA(billId);
        int b = createB(paymentId);
        int c = createC(fromDate);
        int k = (a + b + c) % mod;

        StringBuffer paramNumberSB = new StringBuffer(billId);
        paramNumberSB = paramNumberSB.reverse();
        paramNumberSB = paramNumberSB.replace(0, 3, "");
        paramNumberSB = paramNumberSB.reverse().append("2");

        return paramNumberSB.toString() + ISOUtil.zeropad(String.valueOf(k), 2);

    }

    /**
     * The sum matches type two (A + B + C mod 99), but only the last two characters are replaced
     * and no marker is written, so every other digit of billId stays as it was.
     */
    public static String createCodeDigitForAlgorithmTaminEjtemaii(String billId, String paymentId, String fromDate) throws ISOException {
        int mod = 99;

        int a = createA(billId);
        int b = createB(paymentId);
        int c = createC(fromDate);
        int k = (a + b + c) % mod;

        StringBuffer paramNumberSB = new StringBuffer(billId);
        paramNumberSB = paramNumberSB.reverse();
        paramNumberSB = paramNumberSB.replace(0, 2, "");
        paramNumberSB = paramNumberSB.reverse();

        return paramNumberSB.toString() + ISOUtil.zeropad(String.valueOf(k), 2);

    }

    /**
     * The net result is billId with its third-from-last digit set to 3 and its last two set to k.
     * Example: "884120355" yields the stamp "4120" and the prefix "88", giving "8841203" plus k.
     * billId needs at least seven characters or charAt throws StringIndexOutOfBoundsException.
     */
    public static String createCodeDigitForAlgorithmTypeThree(String billId, String paymentId) throws ISOException {
        int mod = 99;

        int a = createA(billId);
        int b = createB(paymentId);
        StringBuffer paramNumberSB = new StringBuffer(billId);
        paramNumberSB = paramNumberSB.reverse();

        // Reading reversed indices 6 down to 3 copies the fourth to seventh characters from the
        // end in their original order, so they can be put back after the last seven are cut.
        String stampDate = paramNumberSB.charAt(6) + "" + paramNumberSB.charAt(5) + "" + paramNumberSB.charAt(4) + "" + paramNumberSB.charAt(3) + "";
        paramNumberSB = paramNumberSB.replace(0, 7, "");
        paramNumberSB = paramNumberSB.reverse();
        int k = (a + b) % mod;
        return paramNumberSB.toString() + stampDate + "3" + ISOUtil.zeropad(String.valueOf(k), 2);

    }

    /**
     * Same layout as type three with marker "4", and createC(fromDate) is added to the sum.
     */
    public static String createCodeDigitForAlgorithmTypeFour(String billId, String paymentId, String fromDate) throws ISOException {

        int mod = 99;

        int a = createA(billId);
        int b = createB(paymentId);
        int c = createC(fromDate);

        StringBuffer paramNumberSB = new StringBuffer(billId);
        paramNumberSB = paramNumberSB.reverse();

        String stampDate = paramNumberSB.charAt(6) + "" + paramNumberSB.charAt(5) + "" + paramNumberSB.charAt(4) + "" + paramNumberSB.charAt(3) + "";
        paramNumberSB = paramNumberSB.replace(0, 7, "");
        paramNumberSB = paramNumberSB.reverse();
        int k = (a + b + c) % mod;
        return paramNumberSB.toString() + stampDate + "4" + ISOUtil.zeropad(String.valueOf(k), 2);
    }

    /**
     * Every digit counts here, none is skipped: from the right, the 15 positions get the primes
     * from 61 down to 7. Example: "12" gives 2*61 + 1*59 = 181. Input longer than 15 characters is
     * parsed as a plain int instead, which throws NumberFormatException when the value exceeds the
     * int range.
     */
    private static int createC(String fromDate) {
        StringBuffer paramNumberSB = new StringBuffer(fromDate);
        int sumOf = 0;
        if (paramNumberSB.length() > 15) {
            return Integer.parseInt(fromDate);
        }

        paramNumberSB = paramNumberSB.reverse();
        for (int i = 0; i < paramNumberSB.length(); i++) {
            switch (i) {
                case 0:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 61;
                    break;
                case 1:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 59;
                    break;
                case 2:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 53;
                    break;
                case 3:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 47;
                    break;
                case 4:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 43;
                    break;
                case 5:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 41;
                    break;
                case 6:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 37;
                    break;
                case 7:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 31;
                    break;
                case 8:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 29;
                    break;
                case 9:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 23;
                    break;
                case 10:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 19;
                    break;
                case 11:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 17;
                    break;
                case 12:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 13;
                    break;
                case 13:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 11;
                    break;
                case 14:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 7;
                    break;
            }
        }

        return sumOf;
    }

    /**
     * From the right, all ten positions get the primes from 37 down to 5. Example: "12" gives 2*37
     * + 1*31 = 105. Input longer than ten characters is parsed whole as an int instead.
     */
    private static int createB(String paymentId) {
        StringBuffer paramNumberSB = new StringBuffer(paymentId);
        int sumOf = 0;
        if (paramNumberSB.length() > 10) {
            return Integer.parseInt(paymentId);
        }

        paramNumberSB = paramNumberSB.reverse();
        for (int i = 0; i < paramNumberSB.length(); i++) {
            switch (i) {
                case 0:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 37;
                    break;
                case 1:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 31;
                    break;
                case 2:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 29;
                    break;
                case 3:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 23;
                    break;
                case 4:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 19;
                    break;
                case 5:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 17;
                    break;
                case 6:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 13;
                    break;
                case 7:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 11;
                    break;
                case 8:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 7;
                    break;
                case 9:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 5;
                    break;
            }
        }

        return sumOf;
    }

    /**
     * The rightmost two digits are skipped, and the next fifteen get the primes from 53 down to 3,
     * so a marker digit at the third position does count. Example: "12300" gives 3*53 + 2*47 +
     * 1*43 = 296. Input longer than 17 characters is parsed whole as an int instead.
     */
    public static int createA(String billId) {
        StringBuffer paramNumberSB = new StringBuffer(billId);
        int sumOf = 0;

        if (paramNumberSB.length() > 17) {
            return Integer.parseInt(billId);
        }

        paramNumberSB = paramNumberSB.reverse();
        for (int i = 0; i < paramNumberSB.length(); i++) {

            switch (i) {
                case 2:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 53;
                    break;
                case 3:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 47;
                    break;
                case 4:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 43;
                    break;
                case 5:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 41;
                    break;
                case 6:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 37;
                    break;
                case 7:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 31;
                    break;
                case 8:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 29;
                    break;
                case 9:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 23;
                    break;
                case 10:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 19;
                    break;
                case 11:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 17;
                    break;
                case 12:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 13;
                    break;
                case 13:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 11;
                    break;
                case 14:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 7;
                    break;
                case 15:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 5;
                    break;
                case 16:
                    sumOf += Integer.parseInt(String.valueOf(paramNumberSB.charAt(i))) * 3;
                    break;
            }
        }

        return sumOf;
    }

    /**
     * 0 checks the old algorithm; 1 dispatches on the marker digit to types one to four; any other
     * value or marker returns false. payerId is the id rebuilt, companyId the second number and
     * billId the third. Unlike checkPayerId, no expiry check is made for types three and four.
     */
    public static Boolean checkForAlgorithmCurrectness(Integer selectedAlgorithm, Long payerId, Long companyId, Long billId) throws ISOException {
        Long expectedPayerId;
        if (selectedAlgorithm == 0) {
            expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForOldAlgorithm(String.valueOf(payerId)));
            return expectedPayerId.equals(payerId);
        }
        if (selectedAlgorithm == 1) {
            StringBuffer paramNumberSB = new StringBuffer(String.valueOf(payerId));
            paramNumberSB = paramNumberSB.reverse();

            // Reversed index 2 is the marker digit the type builders write; payerId needs at least
            // three digits or charAt throws.
            switch (paramNumberSB.charAt(2)) {
                case '1':
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeOne(String.valueOf(payerId), String.valueOf(companyId)));
                    return expectedPayerId.equals(payerId);
                case '2':
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeTwo(String.valueOf(payerId), String.valueOf(companyId), String.valueOf(billId)));
                    return expectedPayerId.equals(payerId);
                case '3':
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeThree(String.valueOf(payerId), String.valueOf(companyId)));
                    return expectedPayerId.equals(payerId);
                case '4':
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeFour(String.valueOf(payerId), String.valueOf(companyId), String.valueOf(billId)));
                    return expectedPayerId.equals(payerId);
                default:
                    return false;
            }
        }
        return false;

    }

    /**
     * Reversed positions 3 to 5 are read as a day of the year and position 6 as a one-digit year.
     * Digits 0 to 8 map to the years of the current decade, and 9 to the year before it: 1390 to
     * 1398 and 1389 in the 1390s, 1400 to 1408 and 1399 in the 1400s.
     */
    private static Boolean expirationDateCheck(String stringBillId) {

        boolean hasExpired = false;

        StringBuffer paramNumberSB = new StringBuffer(stringBillId);
        paramNumberSB = paramNumberSB.reverse();
        // Reversed indices 5, 4, 3 are the sixth, fifth and fourth digits from the end, read left
        // to right as a three-digit day.
        int day = Integer.parseInt(paramNumberSB.charAt(5) + "" + paramNumberSB.charAt(4) + "" + paramNumberSB.charAt(3) + "");
        String year = paramNumberSB.charAt(6) + "";
        int limitYear = 0;
        // Digit 9 becomes 89 so it lands just before the decade, leaving 90 to 98 for digits 0 to
        // 8.
        if (year.equals("9")) {
            limitYear = Integer.parseInt("8" + year);
        } else
            limitYear = Integer.parseInt("9" + year);
        // PersianDate built from the current time supplies the year and day of year compared
        // below, so the result depends on when the check runs.
        GregorianCalendar c = new GregorianCalendar();
        PersianDate pd = new PersianDate(c);
        int currentDay = pd.getDayOfYear();
        // Keeps the last two digits of the four-digit year; in 1403 this gives 3, the shift below
        // becomes -90, and digit 9 maps to -1.
        int currentYear = Integer.parseInt((pd.getYear() + "").substring(2, 4));
        // limitYear was read in the 1390s (89 to 98); move it to the current decade.
        limitYear += currentYear / 10 * 10 - 90;
        // Example: in the 1390s a tail of "41203" plus two check digits gives year 94 and day 120.
        // It is expired once the current year passes 94, or within year 94 once the current day
        // of year passes 120.
        if (limitYear < currentYear)
            hasExpired = true;
        else if (limitYear == currentYear) {
            // Strictly less, so an id stays valid on its own day; day 120 expires from day 121.
            if (day < currentDay) {
                hasExpired = true;
            }
        }
        return hasExpired;
    }

    /**
     * 0 accepts anything, even a zero payerId, because it is tested first; a zero payerId fails
     * every other rule. 1 uses the old algorithm, 2 dispatches on the marker digit, 3 uses the
     * TaminEjtemaii layout after a month check, 4 checks length only, and other values return
     * false.
     */
    public static Boolean checkPayerId(Short pspId, Long payerId, Long companyId, Long billId) throws ISOException {

        Long expectedPayerId;

        if (pspId == 0) return true;

        if (payerId != null && payerId == 0) return false;

        if (pspId == 1) {
            expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForOldAlgorithm(String.valueOf(payerId)));
            return expectedPayerId.equals(payerId);
        }

        if (pspId == 3) {
            String stringBillId = String.valueOf(payerId);
            // Ten digits are needed so the month characters at indices 6 and 7 exist.
            if (stringBillId.length() < 10)
                return false;
            // Example: 1234560799 has month 07 and goes on to the digit check, while 1234561399
            // has month 13 and fails.
            Integer months = Integer.valueOf(stringBillId.substring(6, 8));
            if (months == 0 || months > 12)
                return false;

            // payerId is rebuilt with companyId as the second number and billId as the third.
            expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTaminEjtemaii(String.valueOf(payerId), String.valueOf(companyId), String.valueOf(billId)));
            return expectedPayerId.equals(payerId);
        }

        if (pspId == 4) {
            String stringBillId = String.valueOf(payerId);
            // Any id of five or more digits is accepted; no check digits are computed.
            if (stringBillId.length() < 5)
                return false;
            return true;
        }

        if (pspId == 2) {

            StringBuffer paramNumberSB = new StringBuffer(String.valueOf(payerId));
            paramNumberSB = paramNumberSB.reverse();

            switch (paramNumberSB.charAt(2)) {
                case '1':
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeOne(String.valueOf(payerId), String.valueOf(companyId)));
                    return expectedPayerId.equals(payerId);
                case '2':
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeTwo(String.valueOf(payerId), String.valueOf(companyId), String.valueOf(billId)));
                    return expectedPayerId.equals(payerId);
                case '3':
                    // Expiry is tested before the digits, so an expired id fails even when its
                    // check digits are correct.
                    if (PayerIdUtil.expirationDateCheck(payerId + ""))
                        return false; //returns if bill id is expired
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeThree(String.valueOf(payerId), String.valueOf(companyId)));
                    return expectedPayerId.equals(payerId);
                case '4':
                    if (PayerIdUtil.expirationDateCheck(payerId + ""))
                        return false; //returns if bill id is expired
                    expectedPayerId = Long.valueOf(PayerIdUtil.createCodeDigitForAlgorithmTypeFour(String.valueOf(payerId), String.valueOf(companyId), String.valueOf(billId)));
                    return expectedPayerId.equals(payerId);
                default:
                    return false;
            }
        }
        return false;
    }

}
