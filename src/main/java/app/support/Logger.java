/*
 * Accepts tagged messages at verbose, debug and info level; every method body is empty, so calls
 * have no effect.
 */
package app.support;

public class Logger
{
    public final static void verbose(final String tag, final String msg)
    {
    }

    public final static void debug(final String tag, final String msg)
    {
    }

    public final static void info(final String tag, final String msg)
    {
    }
}
