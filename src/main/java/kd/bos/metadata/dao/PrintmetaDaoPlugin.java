/*
 * Keeps a print-template info table in step with saved, runtime-saved and deleted print metadata.
 * For each print metadata object, save and saveRuntimeMeta check whether a row keyed by the
 * template id exists, update or insert it, and refresh the managed template name and number. save
 * also rebuilds the script-to-page relations of the last print metadata in the batch. Templates
 * whose ISV is empty or the built-in vendor code get fixed timestamps and fixed user ids; other
 * templates record the current time and user. Each insert, update and delete runs under
 * TX.requiresNew, rethrowing KDException and OrmException unchanged and wrapping any other failure
 * as an SQL error.
 */
package kd.bos.metadata.dao;

import java.sql.ResultSet;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.deploy.DeployScriptBinder;
import kd.bos.metadata.form.PrintFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

public class PrintmetaDaoPlugin
  implements IMetadataDaoPlugIn
{
  private static final Log logger = LogFactory.getLog(PrintmetaDaoPlugin.class);
  /**
   * These SQL templates are filled by String.format with table and column names only. Values stay
   * as ? placeholders bound from SqlParameter arrays.
   */
  private static final String EXISTED_SQL = "select top 1 %s from %s where %s = ? ";
  private static final String INSERT_SQL = "insert into %s (fid, fprinttplid, fbillformid, fcreatetime, fmodifytime,fmodifierid,fcreatorid, fenable) values (?, ?, ?, ?, ?, ?, ?, ?)";
  /**
   * updatePrintInfo drops the fcreatetime clause by plain text replacement, so the spacing here
   * must match the string it searches for.
   */
  private static final String UPDATE_SQL = "update %s set  fmodifytime = ?,fmodifierid= ?,fcreatetime = ?,fcreatorid = ? where fprinttplid = ?";
  private static final String DELETE_SQL = "delete from %s where fprinttplid = ?";
  private static final String TABLENAME = "t_bas_printtplinfo";
  private static final String FIELD_PRINT_TP_LID = "fprinttplid";
  /**
   * Parsed with the pattern yyyy-MM-dd HH:mm:ss and written as both create and modify time for
   * default-ISV templates.
   */
  private static final String FIX_TIME = "2018-08-08 18:08:08";
  private static final String ERROR_STR_PLACEHOLDER = "Error:%s.";
  private static final String BOS_METADATA = "bos-metadata";
  
  /**
   * Non-print metadata is ignored. The relation rebuild runs once, after the loop, and only for
   * the last print metadata found, so earlier print entries in the same array get no relation
   * update.
   */
  public void save(AbstractMetadata[] metadatas)
  {
    // The last print metadata saved; its script relations are rebuilt below.
    PrintMetadata lastPrintMeta = null;
    for (AbstractMetadata metadata : metadatas)
    {
      if ((metadata instanceof PrintMetadata))
      {
        PrintMetadata printMetadata = (PrintMetadata)metadata;
        lastPrintMeta = printMetadata;
        if (isExistedInfo(metadata)) {
          updatePrintInfo(printMetadata);
        } else {
          insertPrintInfo(printMetadata);
        }
        UpdateLocalNameUtil.updateManageOldTplNameAndNumber(printMetadata.getId(), printMetadata.getName(), printMetadata.getKey());
      }
    }
    if (lastPrintMeta != null) {
      updateRelationOfPageAndScript(lastPrintMeta);
    }
  }
  
  /**
   * Same insert-or-update and name refresh as save, but without the script relation rebuild.
   */
  public void saveRuntimeMeta(AbstractMetadata[] metadatas)
  {
    for (AbstractMetadata metadata : metadatas)
    {
      if ((metadata instanceof PrintMetadata))
      {
        PrintMetadata printMetadata = (PrintMetadata)metadata;
        if (isExistedInfo(metadata)) {
          updatePrintInfo(printMetadata);
        } else {
          insertPrintInfo(printMetadata);
        }
        UpdateLocalNameUtil.updateManageOldTplNameAndNumber(printMetadata.getId(), printMetadata.getName(), printMetadata.getKey());
      }
    }
  }
  
  private void updateRelationOfPageAndScript(PrintMetadata printMeta)
  {
    PrintFormAp printFormAp = (PrintFormAp)printMeta.getRootAp();
    // The page-script relation form itself is skipped, so its relations are left untouched.
    if (StringUtils.equals("bos_devp_pagerelscript", printFormAp.getKey())) {
      return;
    }
    Map<String, Plugin> ksIds = new HashMap();
    // Only plugins of type 1 are collected, keyed by their fpk; a repeated fpk keeps the later
    // plugin.
    addKSRefId(ksIds, printFormAp.getPlugins());
    
    String delSql = "delete from t_meta_scriptrelpage where fpageid = ?";
    SqlParameter[] delParams = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, printMeta.getId()) };
    // Existing relations for the page are deleted before the emptiness check, so a template with
    // no type-1 plugins ends with no relation rows.
    DB.execute(DBRoute.meta, delSql, delParams);
    if (ksIds.size() == 0) {
      return;
    }
    // Relation rows use an entity type loaded from a system entity XML resource. Each distinct
    // script id gets one row with a new global id, and enable is stored as "1" or "0" from the
    // plugin's enabled flag.
    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(DeployScriptBinder.class.getResource("/SystemEntity/ScriptRelPageEntity.xml"));
    DynamicObject[] relations = new DynamicObject[ksIds.size()];
    int i = 0;
    for (Map.Entry<String, Plugin> entry : ksIds.entrySet())
    {
      DynamicObject relation = new DynamicObject(mainEntityType);
      relation.set("id", Long.valueOf(DB.genGlobalLongId()));
      relation.set("pageid", printMeta.getId());
      relation.set("scriptid", entry.getKey());
      relation.set("enable", entry.getValue().isEnabled() ? "1" : "0");
      relations[i] = relation;
      i++;
    }
    BusinessDataWriter.save(mainEntityType, relations);
  }
  
  /**
   * Adds into the caller's map rather than replacing it, so entries from earlier calls remain.
   */
  public void addKSRefId(Map<String, Plugin> ksIds, List<Plugin> plugins)
  {
    for (int i = 0; i < plugins.size(); i++)
    {
      Plugin plugin = plugins.get(i);
      if (1 == plugin.getType()) {
        ksIds.put(plugin.getFpk(), plugin);
      }
    }
  }
  
  public void delete(String id)
  {
    deletePrintInfo(id);
  }
  
  private boolean isExistedInfo(AbstractMetadata meta)
  {
    String sql = String.format(EXISTED_SQL, new Object[] { "fid", TABLENAME, FIELD_PRINT_TP_LID });
    SqlParameter[] params = new SqlParameter[1];
    params[0] = new SqlParameter(FIELD_PRINT_TP_LID, Types.VARCHAR, meta.getId());
    // Returns true when the select finds at least one row for the template id, and false when it
    // finds none.
    return DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<Boolean>()
    {
      public Boolean handle(ResultSet rs)
        throws Exception
      {
        return Boolean.valueOf(rs.next());
      }
    });
  }
  
  private void insertPrintInfo(PrintMetadata meta)
  {
    // The form number is looked up from the metadata's entity id and stored as fbillformid.
    String formNumber = MetadataDao.getNumberById(meta.getEntityId());
    String sql = String.format(INSERT_SQL, new Object[] { TABLENAME });
    // The row id is generated by DB.genLongId for the info table name.
    long id = DB.genLongId(TABLENAME);
    SqlParameter[] params = new SqlParameter[8];
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date createdate = new Date();
    Date modifydate = new Date();
    String creator = RequestContext.get().getUserId();
    // For an empty ISV or the built-in vendor code, both times become FIX_TIME and the creator
    // becomes "1". Otherwise they are the current time and the current user id.
    if ((StringUtil.isEmpty(meta.getIsv())) || ("kingdee".equals(meta.getIsv())))
    {
      try
      {
        createdate = dateformat.parse(FIX_TIME);
        modifydate = dateformat.parse(FIX_TIME);
        
        creator = "1";
      }
      catch (ParseException e)
      {
        throw new KDException(e.getCause(), BosErrorCode.bOS, new Object[] { ResManager.loadKDString("格式化失败。", "PrintmetaDaoPlugin_1", "bos-svc-metadata", new Object[0]) });
      }
    }
    params[0] = new SqlParameter("fid", Types.BIGINT, Long.valueOf(id));
    params[1] = new SqlParameter(FIELD_PRINT_TP_LID, Types.VARCHAR, meta.getId());
    params[2] = new SqlParameter("fbillformid", Types.VARCHAR, formNumber);
    params[3] = new SqlParameter("fcreatetime", Types.DATE, createdate);
    params[4] = new SqlParameter("fmodifytime", Types.DATE, modifydate);
    
    // The modifier id is always 0 on insert.
    params[5] = new SqlParameter("fmodifierid", Types.BIGINT, Integer.valueOf(0));
    params[6] = new SqlParameter("fcreatorid", Types.BIGINT, creator);
    params[7] = new SqlParameter("fenable", Types.VARCHAR, "1");
    // The write runs inside TX.requiresNew. Any failure other than KDException or OrmException is
    // wrapped as an SQL error whose message is "Error:" followed by the cause message and a
    // period.
    try (TXHandle h = TX.requiresNew())
    {
      DB.execute(DBRoute.basedata, sql, params);
    }
    catch (Throwable e)
    {
      if ((e instanceof KDException)) {
        throw ((KDException)e);
      }
      if ((e instanceof OrmException)) {
        throw ((OrmException)e);
      }
      throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(ERROR_STR_PLACEHOLDER, new Object[] { e.getMessage() }) });
    }
  }
  
  private void updatePrintInfo(PrintMetadata meta)
  {
    boolean updateCreateTime = false;
    String sql = String.format(UPDATE_SQL, new Object[] { TABLENAME });
    
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date createdate = new Date();
    Date modifydate = new Date();
    String creator = RequestContext.get().getUserId();
    String modifier = RequestContext.get().getUserId();
    // Creator and modifier ids start as the current user's id parsed as a long.
    Long creatorId = Long.valueOf(Long.parseLong(creator));
    Long modifierId = Long.valueOf(Long.parseLong(modifier));
    // Default-ISV templates get FIX_TIME for both times, creator 1 and modifier 0, and their
    // create time is rewritten. Other templates keep the current time and the current user for
    // both ids.
    if ((StringUtil.isEmpty(meta.getIsv())) || ("kingdee".equals(meta.getIsv())))
    {
      try
      {
        createdate = dateformat.parse(FIX_TIME);
        modifydate = dateformat.parse(FIX_TIME);
        updateCreateTime = true;
      }
      catch (ParseException e)
      {
        throw new KDException(e.getCause(), BosErrorCode.bOS, new Object[] { ResManager.loadKDString("格式化失败。", "PrintmetaDaoPlugin_1", "bos-svc-metadata", new Object[0]) });
      }
      creatorId = Long.valueOf(1L);
      modifierId = Long.valueOf(0L);
    }
    SqlParameter[] params;
    if (updateCreateTime)
    {
      params = new SqlParameter[5];
      params[0] = new SqlParameter("fmodifytime", Types.DATE, modifydate);
      params[1] = new SqlParameter("fmodifierid", Types.BIGINT, modifierId);
      params[2] = new SqlParameter("fcreatetime", Types.DATE, createdate);
      params[3] = new SqlParameter("fcreatorid", Types.BIGINT, creatorId);
      params[4] = new SqlParameter(FIELD_PRINT_TP_LID, Types.VARCHAR, meta.getId());
    }
    else
    {
      params = new SqlParameter[4];
      // Without the create-time update this clause is cut out, leaving set fmodifytime =
      // ?,fmodifierid= ?,fcreatorid = ? where fprinttplid = ?, which matches the four parameters
      // bound next.
      sql = sql.replace("fcreatetime = ?,", "");
      params[0] = new SqlParameter("fmodifytime", Types.DATE, modifydate);
      params[1] = new SqlParameter("fmodifierid", Types.BIGINT, modifierId);
      params[2] = new SqlParameter("fcreatorid", Types.BIGINT, creatorId);
      params[3] = new SqlParameter(FIELD_PRINT_TP_LID, Types.VARCHAR, meta.getId());
    }
    try (TXHandle h = TX.requiresNew())
    {
      DB.execute(DBRoute.basedata, sql, params);
    }
    catch (Throwable e)
    {
      if ((e instanceof KDException)) {
        throw ((KDException)e);
      }
      if ((e instanceof OrmException)) {
        throw ((OrmException)e);
      }
      throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(ERROR_STR_PLACEHOLDER, new Object[] { e.getMessage() }) });
    }
  }
  
  /**
   * Deletes every info row whose fprinttplid equals the id, with the same transaction and
   * exception handling as insert and update.
   */
  private void deletePrintInfo(String id)
  {
    String sql = String.format(DELETE_SQL, new Object[] { TABLENAME });
    SqlParameter[] params = new SqlParameter[1];
    params[0] = new SqlParameter(FIELD_PRINT_TP_LID, Types.VARCHAR, id);
    try (TXHandle h = TX.requiresNew())
    {
      DB.execute(DBRoute.basedata, sql, params);
    }
    catch (Throwable e)
    {
      if ((e instanceof KDException)) {
        throw ((KDException)e);
      }
      if ((e instanceof OrmException)) {
        throw ((OrmException)e);
      }
      throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format(ERROR_STR_PLACEHOLDER, new Object[] { e.getMessage() }) });
    }
  }
}
