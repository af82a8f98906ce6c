package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.QueryTable;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts values between a web service skeleton and its component. In: a skeleton used as a
 * bean becomes its component with the bean's properties in THIS, a query bean becomes a query.
 * Out: a component becomes the skeleton class of its type (loaded through the skeleton's class
 * loader) carrying the component's THIS values as properties, a query becomes a QueryBean.
 * Arrays are converted element by element. The reference map keeps an object that is met twice
 * converted once, so shared and circular references survive.
 */
public class TypeConverter {

    public static Object convertIn(Object obj) throws CFCInvocationException {
        return convertIn(obj, new IdentityHashMap<Object, Object>(), FusionContext.getCurrent().pageContext);
    }

    public static Object convertIn(Object obj, Map<Object, Object> referenceMap, NeoPageContext pc)
            throws CFCInvocationException {
        if (obj == null)
            return null;
        if (referenceMap.containsKey(obj))
            return referenceMap.get(obj);
        try {
            if (obj instanceof CFComponentSkeleton) {
                CFComponentSkeleton skel = (CFComponentSkeleton) obj;
                TemplateProxy tp = skel.__getTemplateProxy();
                if (tp == null)
                    tp = TemplateProxyFactory.resolveName(skel.getClass().getName(), pc);
                referenceMap.put(obj, tp);
                for (Iterator i = skel.__getProps().entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    tp.put(e.getKey(), convertIn(e.getValue(), referenceMap, pc));
                }
                return tp;
            }
            if (obj instanceof QueryBean || obj instanceof DocumentQueryBean) {
                String[] columns;
                Object[][] data;
                if (obj instanceof QueryBean) {
                    columns = ((QueryBean) obj).getColumnList();
                    data = ((QueryBean) obj).getData();
                } else {
                    columns = ((DocumentQueryBean) obj).getColumnList();
                    data = ((DocumentQueryBean) obj).getData();
                }
                QueryTable table = new QueryTable(data == null ? 0 : data.length, columns);
                referenceMap.put(obj, table);
                for (int row = 0; data != null && row < data.length; row++) {
                    for (int col = 0; col < data[row].length; col++) {
                        if (data[row][col] != null)
                            table.setField(row + 1, col + 1, convertIn(data[row][col], referenceMap, pc));
                    }
                }
                return table;
            }
            if (obj instanceof Object[]) {
                Object[] in = (Object[]) obj;
                Object[] out = new Object[in.length];
                referenceMap.put(obj, out);
                for (int i = 0; i < in.length; i++)
                    out[i] = convertIn(in[i], referenceMap, pc);
                return out;
            }
            return obj;
        } catch (CFCInvocationException e) {
            throw e;
        } catch (Throwable t) {
            throw new CFCInvocationException(t);
        }
    }

    public static Object convertOut(Object obj, ClassLoader loader) throws CFCInvocationException {
        return convertOut(obj, new IdentityHashMap<Object, Object>(), FusionContext.getCurrent().pageContext, null, loader);
    }

    public static Object convertOut(Object obj, Map<Object, Object> referenceMap, NeoPageContext pc,
            TemplateProxy proxy, ClassLoader loader) throws CFCInvocationException {
        if (obj == null)
            return null;
        if (referenceMap.containsKey(obj))
            return referenceMap.get(obj);
        try {
            if (obj instanceof TemplateProxy) {
                TemplateProxy tp = (TemplateProxy) obj;
                String javaName = SkeletonClassLoader.getSafeJavaName(tp.getCfcFullyQualifiedName());
                CFComponentSkeleton skel = (CFComponentSkeleton) Class.forName(javaName, true, loader).newInstance();
                skel.__setTemplateProxy(tp);
                skel.__setPageContext(pc);
                referenceMap.put(obj, skel);
                for (Iterator i = tp.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    Object value = e.getValue();
                    if (value != null && !(value instanceof UDFMethod))
                        skel.__getProps().put(e.getKey(), convertOut(value, referenceMap, pc, proxy, loader));
                }
                return skel;
            }
            if (obj instanceof QueryTable) {
                QueryTable query = (QueryTable) obj;
                String[] columns = query.getColumnList();
                int count = query.getRecordCount();
                Object[][] data = new Object[count][columns.length];
                QueryBean bean = new QueryBean();
                referenceMap.put(obj, bean);
                for (int row = 0; row < count; row++) {
                    for (int col = 0; col < columns.length; col++)
                        data[row][col] = convertOut(query.getField(row + 1, col + 1), referenceMap, pc, proxy, loader);
                }
                bean.setColumnList(columns);
                bean.setData(data);
                return bean;
            }
            if (obj instanceof Object[]) {
                Object[] in = (Object[]) obj;
                Object[] out = new Object[in.length];
                referenceMap.put(obj, out);
                for (int i = 0; i < in.length; i++)
                    out[i] = convertOut(in[i], referenceMap, pc, proxy, loader);
                return out;
            }
            return obj;
        } catch (CFCInvocationException e) {
            throw e;
        } catch (Throwable t) {
            throw new CFCInvocationException(t);
        }
    }
}
