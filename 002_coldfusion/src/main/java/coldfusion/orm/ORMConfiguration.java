/*
 * One application's ORM state: session factories looked up by datasource, with a default, and the
 * link from entity names to CFC names and their metadata.
 */
package coldfusion.orm;

import org.hibernate.SessionFactory;

/**
 * The ORM configuration of one application: its session factories (one per datasource) and the
 * names and metadata of its persistent CFCs.
 */
public interface ORMConfiguration {

    SessionFactory getSessionFactory();

    SessionFactory getSessionFactory(String datasource);

    String getCFCName(String entityName);

    CFCMetadata getCFCMetadata(String cfcName);
}
