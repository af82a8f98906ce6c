package coldfusion.tagext.net.exchange;

/** Base of the constant interfaces the Exchange tags and their result queries implement. */
public interface ExchangeConstants {
}
