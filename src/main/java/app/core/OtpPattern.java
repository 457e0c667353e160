package app.core;

import java.util.regex.Pattern;

public abstract class OtpPattern {
    public static final Pattern pattern = Pattern.compile(
            "(?:رمز|پویا|کد|otp|passcode|password|one[- ]?time|(?<![A-Za-z])code(?![A-Za-z]))",
            Pattern.CASE_INSENSITIVE);
}
