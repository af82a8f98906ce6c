/*
 * Holds one application's search registry: search metadata for each indexable entity, metadata for
 * referred CFCs, a reverse lookup from CFC name to entity name, a lazily created workspace per
 * entity, and the search settings. After all metadata has been added, buildIndexHierarchyGraph
 * must run so that getIndexHierarchy can tell which indexed entities a search on a given entity
 * covers, found by walking each entity's parent chain. release closes every workspace the factory
 * has handed out. All maps are case-insensitive, so entity and CFC names match whatever their
 * case.
 */
package coldfusion.orm.search;

import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.util.CaseInsensitiveMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ORMSearchFactory
{
    /**
     * Only entities registered here count as indexable and take part in the hierarchy graph.
     */
    private Map<String, CFCSearchMetadata>    entityVsSearchMetadata               = new CaseInsensitiveMap();
    private Map<String, CFCSearchMetadata>    entityVsSearchMetadataForRefferedCFC = new CaseInsensitiveMap();
    private Map<String, EntityWorkSpace>      entityVsWorkSpace                    = new CaseInsensitiveMap();
    /**
     * Filled by both add methods; if a CFC name is added twice, the entity name from the latest
     * call wins.
     */
    private Map<String, String> cfcNameVsEntityName                 = new CaseInsensitiveMap();
    private ORMSearchSettings searchSettings;
    
    private IndexHierarchyGraph indexHierarchy;

    public void addCFCSearchMetadata(String entityName, CFCSearchMetadata smd) {
        entityVsSearchMetadata.put(entityName, smd);
        cfcNameVsEntityName.put(smd.getCfcName(), entityName);
    }
    public void addCFCSearchMetadataForReferredCFC(String entityName, CFCSearchMetadata smd) 
    {
        entityVsSearchMetadataForRefferedCFC.put(entityName, smd);
        cfcNameVsEntityName.put(smd.getCfcName(), entityName);
    }
    
    /**
     * Builds a new graph from the current metadata, so entities registered later are absent until
     * it runs again; getIndexHierarchy dereferences the graph and needs this to have run first.
     */
    public void buildIndexHierarchyGraph(){
        indexHierarchy = new IndexHierarchyGraph();
        Set<String> entitySet = entityVsSearchMetadata.keySet();
        for(String entityName : entitySet)
            indexHierarchy.addIndexedEntity(entityName);
    }
    public Set<String> getIndexHierarchy(String entityName){
        return indexHierarchy.getIndexedEntity(entityName);
    }
    public CFCSearchMetadata getCFCSearchMetadata(String entityName) {
        return entityVsSearchMetadata.get(entityName);
    }
    public CFCSearchMetadata getSearchMetadataForReferredCFC(String entityName) 
    {
        return entityVsSearchMetadataForRefferedCFC.get(entityName);
    }

    /**
     * Creates and caches a workspace on first request, so later calls for the same name, in any
     * case, return the same workspace.
     */
    public EntityWorkSpace getEntityWorkSpace(String entityName) {
        EntityWorkSpace workSpace = entityVsWorkSpace.get(entityName);
        if(workSpace==null)
        {
            workSpace = new EntityWorkSpace(entityName);
            entityVsWorkSpace.put(entityName, workSpace);
        }
        return workSpace;
    }
    
    public ORMSearchSettings getSearchSettings() {
        return searchSettings;
    }
    
    public String getEntityName(String cfcName)
    {
        return cfcNameVsEntityName.get(cfcName);
    }

    public void setSearchSettings(ORMSearchSettings searchSettings) {
        this.searchSettings = searchSettings;
    }
    
    public boolean isEntityIndexable(String entityName)
    {
       return entityVsSearchMetadata.containsKey(entityName); 
    }
    
    public Set<String> getEntitySet()
    {
       return entityVsSearchMetadata.keySet();
    }

    /**
     * This method is called to release any resource held by search factory
     */
    public void release()
    {
        for(EntityWorkSpace entityWorkSpace : entityVsWorkSpace.values())
            entityWorkSpace.close();
    }
    
    private class IndexHierarchyGraph
    {
        private Map<String, Set<String>> entityToIndexedEntity = new CaseInsensitiveMap();
        /**
         * Adds the entity to its own set and to each ancestor's set. If C's parent is B and B's
         * parent is A, adding C puts C in the sets of C, B and A, so a search on A covers A, B and
         * C once all three are added. The walk stops at the first ancestor that has no indexed
         * metadata, but that ancestor still receives the entry.
         */
        void addIndexedEntity(String entityName) {
            // every indexed entity is part of its own search set
            addEntity(entityName, entityName);
            String parentEntityName = getParentEntityName(entityName);
            while (parentEntityName != null) {
                addEntity(parentEntityName, entityName);
                parentEntityName = getParentEntityName(parentEntityName);
            }
        }

        private String getParentEntityName(String entityName) {
            String parentEntityName = null;
            CFCSearchMetadata searchMetadata = ORMSearchFactory.this.entityVsSearchMetadata.get(entityName);
            if (searchMetadata != null)
                parentEntityName = searchMetadata.getParentEntityName();
            return parentEntityName;
        }

        private void addEntity(String parentEntityName, String entityName) {
            Set<String> entityNameSet = entityToIndexedEntity.get(parentEntityName);
            if (entityNameSet == null) {
                entityNameSet = new HashSet<String>();
                entityToIndexedEntity.put(parentEntityName, entityNameSet);
            }
            entityNameSet.add(entityName);
        }
        
        /**
         * Returns null for a name that was never added as an entity or an ancestor.
         */
        Set<String> getIndexedEntity(String entityName) {
            return entityToIndexedEntity.get(entityName);
        }
    }
}
