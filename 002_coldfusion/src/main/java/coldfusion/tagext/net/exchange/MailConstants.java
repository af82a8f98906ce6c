package coldfusion.tagext.net.exchange;

/** Constants of the Exchange mail support. */
public interface MailConstants extends ExchangeConstants {
}
