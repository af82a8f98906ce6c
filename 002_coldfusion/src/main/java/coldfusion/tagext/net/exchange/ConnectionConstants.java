package coldfusion.tagext.net.exchange;

/** Constants of the Exchange connection support. */
public interface ConnectionConstants extends ExchangeConstants {
}
