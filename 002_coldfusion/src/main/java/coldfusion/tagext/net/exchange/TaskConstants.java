package coldfusion.tagext.net.exchange;

/** Constants of the Exchange task support. */
public interface TaskConstants extends ExchangeConstants {
}
