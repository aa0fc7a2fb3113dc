/*
 * Records diagnostic lines into a capped in-memory journal and into diagnostic.log, and hands out
 * core.log, all inside one directory, redacting keys, tokens, UUIDs and credentials on the way.
 * Every call takes the current time as an argument. maintain compares that time with the last
 * check and with a persisted epoch. It trims the files at most once per CHECK_INTERVAL_MS, and it
 * wipes both files and the journal once the epoch is MAX_AGE_MS old or the clock runs backwards.
 * Reading calls force maintenance first. When disabled, appends do nothing, and maintenance
 * empties the files and deletes the epoch marker.
 */
package com.alex.lavkavpn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

final class DiagnosticLogs {
    /**
     * Retention window of 24 h, which is 86,400,000 ms; older journal entries are pruned and files
     * are wiped once the epoch is this old.
     */
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * maintain skips its file checks when called again within this many ms of lastCheck, unless
     * forced or the clock went back.
     */
    static final long CHECK_INTERVAL_MS = 60_000;
    /**
     * When a file reaches its cap it is truncated to zero rather than rotated, so the log restarts
     * empty.
     */
    static final int APP_MAX_BYTES = 64 * 1024;
    static final int CORE_MAX_BYTES = 256 * 1024;
    /**
     * Cap on the summed char length of journal lines; prune drops the oldest entries while the sum
     * exceeds it.
     */
    static final int JOURNAL_MAX_CHARS = 16 * 1024;
    static final int MESSAGE_MAX_CHARS = 4 * 1024;

    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    /**
     * Any run of 32 or more base64 or URL-safe chars counts as a key; the bracketed placeholders
     * from earlier passes contain no such run.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_+/=-]{32,}");
    /**
     * The end-of-input alternative also redacts a key block that has no END line; (?s) lets the
     * body span lines.
     */
    private static final Pattern PEM = Pattern.compile(
            "(?s)-----BEGIN [A-Z ]*PRIVATE KEY-----.*?(?:-----END [A-Z ]*PRIVATE KEY-----|$)");
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "(?i)(\\bauthorization[\"']?\\s*[:=]\\s*)[^\\r\\n,;]+");
    /**
     * Group 1 keeps the name and separator and the value is replaced. The value may be a quoted
     * string with escapes, where the closing quote is optional and the possessive quantifiers
     * avoid backtracking, or an unquoted run up to whitespace, comma or semicolon; e.g. key=abc
     * becomes key=[redacted].
     */
    private static final Pattern CREDENTIAL = Pattern.compile("(?i)" +
            "(\\b(?:password|passwd|psk|private[_-]?key|preshared[_-]?key|"
                    + "(?:access[_-]?|refresh[_-]?|bearer[_-]?)?token|key)[\"']?\\s*[:=]\\s*)" +
            "(?:\"(?:\\\\.|[^\"\\\\])*+\"?|'(?:\\\\.|[^'\\\\])*+'?|[^\\s,;]+)");
    /**
     * File holding the 8-byte epoch, the time the current retention window began.
     */
    private static final String EPOCH_FILE = "log-retention-v1";

    /**
     * Null becomes empty. Input over 8192 chars is cut before the regexes run, the redacted result
     * is cut to MESSAGE_MAX_CHARS, and an ellipsis is appended if either cut happened.
     */
    static String sanitize(String value) {
        String source = value == null ? "" : value;
        boolean parsedTruncated = source.length() > 8 * 1024;
        if (parsedTruncated) {
            int end = 8 * 1024;
            // Backing off one char when the cut would split a surrogate pair, so the kept text may
            // be 8191 chars.
            if (Character.isHighSurrogate(source.charAt(end - 1))) end--;
            source = source.substring(0, end);
        }
        String text = redact(source);
        boolean messageTruncated = text.length() > MESSAGE_MAX_CHARS;
        if (messageTruncated) {
            int end = MESSAGE_MAX_CHARS;
            if (Character.isHighSurrogate(text.charAt(end - 1))) end--;
            text = text.substring(0, end);
        }
        return messageTruncated || parsedTruncated ? text + '\u2026' : text;
    }

    /**
     * PEM runs first so a whole key block collapses into one placeholder; named values are hidden
     * before the generic UUID and KEY passes catch unnamed long tokens.
     */
    private static String redact(String text) {
        text = PEM.matcher(text).replaceAll("[private key]");
        text = AUTHORIZATION.matcher(text).replaceAll("$1[redacted]");
        text = CREDENTIAL.matcher(text).replaceAll("$1[redacted]");
        text = UUID.matcher(text).replaceAll("[UUID]");
        return KEY.matcher(text).replaceAll("[key]");
    }

    /**
     * Journal line paired with its append time, which prune uses for age checks.
     */
    private static final class Entry {
        final long at;
        final String line;

        Entry(long at, String line) {
            this.at = at;
            this.line = line;
        }
    }

    private final File directory;
    /**
     * Oldest entry first; journalChars must track the summed line lengths on every add and remove.
     */
    private final ArrayDeque<Entry> journal = new ArrayDeque<>();
    private int journalChars;
    /**
     * Start of the current retention window; 0 means unknown or disabled, which makes the next
     * file check reset everything.
     */
    private long epoch;
    /**
     * Long.MIN_VALUE means no check has run yet, so the next maintenance pass is due.
     */
    private long lastCheck = Long.MIN_VALUE;
    /**
     * Last time seen by maintain while enabled; a smaller later value marks clock regression.
     */
    private long lastObserved = Long.MIN_VALUE;
    private boolean healthy = true;
    private boolean enabled;

    DiagnosticLogs(File directory, long now) throws IOException {
        this(directory, now, true);
    }

    /**
     * The directory is canonicalized once so that ownedFile can compare child paths against it. A
     * marker that is not exactly 8 bytes, or that fails to read, leaves epoch at 0, so the forced
     * maintain below resets the files.
     */
    DiagnosticLogs(File directory, long now, boolean enabled) throws IOException {
        this.directory = directory.getCanonicalFile();
        this.enabled = enabled;
        File marker = ownedFile(EPOCH_FILE);
        if (marker.isFile() && marker.length() == 8L) {
            try (DataInputStream input = new DataInputStream(new FileInputStream(marker))) {
                epoch = input.readLong();
            } catch (IOException ignored) {
                epoch = 0;
            }
        }
        maintain(now, true);
    }

    /**
     * Sanitizes the message, journals it and appends it as UTF-8 to diagnostic.log. If the append
     * would pass APP_MAX_BYTES, the file is emptied first: a 65,500-byte file plus a 100-byte line
     * gives 65,600 > 65,536, so the file ends up holding just that line. A write error only marks
     * the instance unhealthy.
     */
    synchronized void append(String tag, String message, long now) {
        if (!enabled) {
            return;
        }
        maintain(now, false);
        String line = tag + "  " + sanitize(message) + "\n";
        journal.addLast(new Entry(now, line));
        journalChars += line.length();
        prune(now);

        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        try {
            File file = ownedFile("diagnostic.log");
            if (file.length() + bytes.length > APP_MAX_BYTES) truncate(file);
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(bytes);
            }
        } catch (IOException error) {
            healthy = false;
        }
    }

    synchronized void maintain(long now) {
        maintain(now, false);
    }

    /**
     * The journal is pruned on every call. File checks run only when forced, on first use, after
     * CHECK_INTERVAL_MS, or after the clock went back.
     */
    private void maintain(long now, boolean force) {
        if (!enabled) {
            // While disabled, the wipe repeats on the same throttle, and a backwards clock counts
            // as due.
            if (force || lastCheck == Long.MIN_VALUE || now < lastCheck ||
                    now - lastCheck >= CHECK_INTERVAL_MS) clear(now);
            return;
        }
        // A time earlier than the previous call means entry ages can no longer be trusted, so the
        // journal is dropped and the files reset.
        boolean regressed = lastObserved != Long.MIN_VALUE && now < lastObserved;
        lastObserved = now;
        if (regressed) clearMemory();
        prune(now);
        if (!force && !regressed && lastCheck != Long.MIN_VALUE &&
                now - lastCheck < CHECK_INTERVAL_MS) return;
        lastCheck = now;
        try {
            // Example: epoch 1,000 and now 86,401,000 give an age of exactly MAX_AGE_MS, so both
            // files are emptied and the epoch becomes now.
            if (regressed || epoch <= 0L || now < epoch ||
                    now - epoch >= MAX_AGE_MS) {
                resetFiles(now);
            } else {
                File app = ownedFile("diagnostic.log");
                File core = ownedFile("core.log");
                if (app.length() >= APP_MAX_BYTES) truncate(app);
                if (core.length() >= CORE_MAX_BYTES) truncate(core);
            }
            healthy = true;
        } catch (IOException error) {
            healthy = false;
        }
    }

    /**
     * Wipes the journal and both files; returns false if a file operation failed.
     */
    synchronized boolean clear(long now) {
        clearMemory();
        try {
            resetFiles(now);
            lastObserved = now;
            lastCheck = now;
            healthy = true;
        } catch (IOException error) {
            healthy = false;
        }
        return healthy;
    }

    /**
     * enabled is set before clear so that resetFiles takes the branch for the new state.
     */
    synchronized boolean setEnabled(boolean value, long now) {
        enabled = value;
        return clear(now);
    }

    /**
     * Returns core.log emptied, or null when disabled; the forced maintain refreshes the epoch
     * first.
     */
    synchronized File startCore(long now) throws IOException {
        if (!enabled) return null;
        maintain(now, true);
        File file = ownedFile("core.log");
        truncate(file);
        return file;
    }

    /**
     * The forced maintain prunes expired and excess entries before the lines are joined oldest
     * first.
     */
    synchronized String journal(long now) {
        if (!enabled) return "";
        maintain(now, true);
        StringBuilder out = new StringBuilder(journalChars);
        for (Entry entry : journal) out.append(entry.line);
        return out.toString();
    }

    /**
     * Returns at most the last 12,000 bytes of core.log, redacted. If the file is longer, the
     * bytes before the window's first newline are skipped, and a window with no newline yields
     * empty text. A missing file or a read error gives an empty string.
     */
    synchronized String coreTail(long now) {
        if (!enabled) return "";
        maintain(now, true);
        try (RandomAccessFile input = new RandomAccessFile(ownedFile("core.log"), "r")) {
            long length = input.length();
            // Example: a 20,000-byte file gives size 12,000 and a seek to 8,000; the cast cannot
            // overflow since size is at most 12,000.
            int size = (int) Math.min(length, 12_000L);
            byte[] bytes = new byte[size];
            input.seek(length - size);
            input.readFully(bytes);
            int start = 0;
            // A partial tail starts after its first line break.
            if (length > size) {
                while (start < size && bytes[start] != '\n') start++;
                if (start < size) start++;
            }
            // Only redact runs here, so the tail is not length-capped or given an ellipsis like
            // sanitize output.
            return redact(new String(bytes, start, size - start, StandardCharsets.UTF_8));
        } catch (IOException error) {
            return "";
        }
    }

    synchronized boolean healthy() {
        return healthy;
    }

    /**
     * Drops head entries that are in the future or at least MAX_AGE_MS old, or while the total is
     * over the cap; it stops at the first head in range once the total fits.
     */
    private void prune(long now) {
        while (!journal.isEmpty()) {
            Entry first = journal.peekFirst();
            if (now >= first.at && now - first.at < MAX_AGE_MS &&
                    journalChars <= JOURNAL_MAX_CHARS) break;
            journalChars -= journal.removeFirst().line.length();
        }
    }

    private void clearMemory() {
        journal.clear();
        journalChars = 0;
    }

    /**
     * Empties both logs, then either writes now as the new epoch or, when disabled, deletes the
     * marker and zeroes epoch. A failure throws before epoch changes.
     */
    private void resetFiles(long now) throws IOException {
        truncate(ownedFile("diagnostic.log"));
        truncate(ownedFile("core.log"));
        if (!enabled) {
            File marker = ownedFile(EPOCH_FILE);
            if (marker.exists() && !marker.delete()) {
                throw new IOException("Cannot clear log age marker");
            }
            epoch = 0L;
            return;
        }
        try (DataOutputStream output = new DataOutputStream(
                new FileOutputStream(ownedFile(EPOCH_FILE)))) {
            output.writeLong(now);
        }
        epoch = now;
    }

    /**
     * Rejects a name whose canonical path differs from the plain path, such as through a symbolic
     * link, or where a non-regular file already exists.
     */
    private File ownedFile(String name) throws IOException {
        File file = new File(directory, name);
        if (!file.getCanonicalFile().equals(file) || file.exists() && !file.isFile()) {
            throw new IOException("Invalid private log path");
        }
        return file;
    }

    /**
     * A missing file stays missing; appends create it later.
     */
    private static void truncate(File file) throws IOException {
        if (!file.exists()) return;
        try (RandomAccessFile writer = new RandomAccessFile(file, "rw")) {
            writer.setLength(0L);
        }
    }
}
