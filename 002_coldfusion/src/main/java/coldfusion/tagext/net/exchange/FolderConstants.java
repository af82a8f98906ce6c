package coldfusion.tagext.net.exchange;

/** Constants of the Exchange folder support. */
public interface FolderConstants extends ExchangeConstants {
}
