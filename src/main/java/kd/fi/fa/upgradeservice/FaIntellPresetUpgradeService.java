/*
 * After the upgrade SQL runs, disables a fixed set of preset intelligent accounting schemas and
 * then stops a fixed set of schedules, but only while no asset book exists in t_fa_assetbook. Each
 * update runs in its own new transaction, so the schema update is committed before the schedule
 * update starts and stays committed if the second one fails. An exception from either step becomes
 * a failed result carrying the stack trace.
 */
package kd.fi.fa.upgradeservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class FaIntellPresetUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			try (TXHandle tx = TX.requiresNew()) {
				try {
					// 检验是否已创建账簿
					DataSet ds = DB.queryDataSet("FaIntellPresetUpgradeService", DBRoute.of("fa"),
							"select count(1) bookcount from t_fa_assetbook");
					// count(1) always yields exactly one row, so the row from next() is read
					// without a check.
					long bookcount = ds.next().getLong("bookcount");
					ds.close();
					// Once any asset book exists the method returns without touching either table,
					// leaving both sets of presets as they are.
					if (bookcount > 0) {
						return result;
					}
					// 禁用规则
					List<Object> schemaIds = Arrays.asList(429544824249540608L,
							429545837786326016L,
							429546563702907904L,
							429547178210385920L,
							429548322542346240L,
							429551829290868736L,
							429552517970420736L);

					SqlBuilder schemaBuilder = new SqlBuilder();
					// appendIn expands the id array into an IN list on fid, so only these seven
					// rows change.
					schemaBuilder.append("update t_gl_intellaccountschema set fenable = '0' where ").appendIn("fid", schemaIds.toArray());
					DB.execute(DBRoute.of("fa"), schemaBuilder);
					tx.commit();
				} catch (Throwable throwable) {
					tx.markRollback();
					throw throwable;
				}
			}

			// 另开事务处理调度方案状态
			try (TXHandle tx2 = TX.requiresNew()) {
				try {
					// 停用调度方案
					List<Object> scheduleIds = Arrays.asList("/AQWMI5Z=VZW",
							"/AQWU43CY5LQ",
							"/AQWYVR3R8XN",
							"/AQX1L4R7MO1",
							"/AQXP+8G097L",
							"/AQXXT+C4I25",
							"/AQY15LV9I+H");
					// 停用调度方案状态
					SqlBuilder schBuilder = new SqlBuilder();
					schBuilder.append("update t_sch_schedule set fstatus = '0' where ").appendIn("fid", scheduleIds.toArray());
					// The schedule rows are updated through the basedata route, not the fa route
					// used for the schemas.
					DB.execute(DBRoute.basedata, schBuilder);
					tx2.commit();
				} catch (Throwable throwable) {
					tx2.markRollback();
					throw throwable;
				}
			}
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorInfo("UPGRADE_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return result;
	}
}
