package coldfusion.tagext.net.exchange;

/** Constants of the Exchange contact support. */
public interface ContactConstants extends ExchangeConstants {
}
