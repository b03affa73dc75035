package o5.aeiou.http;

/**
 * The HTTP front end, as a view's caller hands it in; the views only pass it on.
 */
public interface TeleServer
{
}
