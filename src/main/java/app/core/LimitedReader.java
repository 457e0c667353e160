/*
 * FilterReader that caps how many characters the bulk read returns while remaining is
 * non-negative. Going past the cap throws an IOException.
 */
package app.core;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LimitedReader extends FilterReader {
    /** Characters still allowed; negative means no limit. */
    public int remaining = -1;

    public LimitedReader(InputStreamReader source) {
        super(source);
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        int remainingChars = remaining;
        // A negative remaining means no limit, and a zero-length request passes through even when
        // the limit is used up.
        if (remainingChars < 0 || length == 0) return super.read(buffer, offset, length);
        if (remainingChars == 0) throw new IOException("cash snapshot too large");
        // For example, with 100 characters remaining, a 4096-character request reads at most 100.
        // That can bring remaining to 0, after which the next non-empty read throws.
        int count = super.read(buffer, offset, Math.min(length, remainingChars));
        if (count > 0) remaining -= count;
        return count;
    }
}
