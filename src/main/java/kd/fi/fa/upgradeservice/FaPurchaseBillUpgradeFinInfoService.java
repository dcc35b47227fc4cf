/*
 * Fills in currency data on fixed-asset purchase bills and then recomputes each entry's new unit
 * price. For every org with a main asset book, bills of that org whose purchase currency is still
 * 0 get the book's base currency as both base and purchase currency, with exchange rate 1. Then
 * every entry with a non-zero quantity gets total amount divided by quantity. The result is
 * rounded half-up to the amount precision of its bill's base currency, read from the currency
 * table on the SYS route. All writes share one new transaction, and an exception rolls it back and
 * records the message.
 */
package kd.fi.fa.upgradeservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class FaPurchaseBillUpgradeFinInfoService implements IUpgradeService {

	private static final String DB_ROUT_FA = "fa";

	private static final String DB_ROUT_SYS = "SYS";

	// 查询所有主账簿的核算组织和本位币
	private static final String QUERY_ASSETBOOK_BASECURRENCY = "SELECT DISTINCT FORGID,FBASECURRENCYID FROM T_FA_ASSETBOOK  WHERE FISMAINBOOK = '1';";

	// 更新所有采购单的本位币和交易币种
	private static final String UPDATE_PURCHASE = "UPDATE T_FA_PURCHASEBILL SET FBASECURRENCYID = ? , FPURCHASECURRENCYID = ?, FEXCHANGERATE = '1'  WHERE FORGID = ? AND FPURCHASECURRENCYID = 0;";

	// 查询所有采购单行的本位币Id，分录Id，价税合计，数量
	private static final String QUERY_PURCHASEBILLENTRY = "SELECT BILL.FBASECURRENCYID, ENTRY.FENTRYID, ENTRY.FTOTALAMOUNT,ENTRY.FASSETQTY  FROM T_FA_PURCHASEBILLENTRY ENTRY, T_FA_PURCHASEBILL BILL WHERE ENTRY.FID = BILL.FID ;";

	// 更新新单位成本
	private static final String UPDATE_PURCHASEBILLENTRY = "UPDATE T_FA_PURCHASEBILLENTRY SET FNEWUNITPRICE = ? WHERE FENTRYID = ? ;";

	// 查询基础资料币种的精度
	private static final String QUERY_CURRENCY = "SELECT FID,FAMTPRECISION FROM  T_BD_CURRENCY ";

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try (TXHandle h = TX.requiresNew()) {
			try {
				// 数据准备
				Set<Long> currencyIdSet = new HashSet<>(16);
				DBRoute fa = DBRoute.of(DB_ROUT_FA);
				DBRoute sys = DBRoute.of(DB_ROUT_SYS);

				List<Object[]> orgAndBasecurrency = DB.query(fa, QUERY_ASSETBOOK_BASECURRENCY,
						new ResultSetHandler<List<Object[]>>() {
							@Override
							public List<Object[]> handle(ResultSet rs) throws Exception {
								List<Object[]> rows = new ArrayList<>(16);
								while (rs.next()) {
									// Each row is laid out as (base currency, purchase currency,
									// org) to match the placeholders of UPDATE_PURCHASE, with the
									// same base currency filling both currency slots.
									Object[] param = new Object[3];
									// 本位币
									param[0] = rs.getLong("fbasecurrencyid");
									// 交易币种
									param[1] = rs.getLong("fbasecurrencyid");
									currencyIdSet.add(rs.getLong("fbasecurrencyid"));
									// 组织
									param[2] = rs.getLong("forgid");
									rows.add(param);
								}
								return rows;
							}
						});
				// Without any main book there is no currency to copy, so the step ends
				// successfully before any bill is touched.
				if (orgAndBasecurrency == null || orgAndBasecurrency.isEmpty()) {
					result.setSuccess(true);
					result.setLog("haven't assetbook, needn't update data.");
					return result;
				}
				// Maps each currency id to its amount precision. The loop below uses it to choose
				// the rounding scale for each entry.
				Map<Long, Integer> currencyMap = DB.query(sys, QUERY_CURRENCY,
						new ResultSetHandler<Map<Long, Integer>>() {
							@Override
							public Map<Long, Integer> handle(ResultSet rs) throws Exception {
								Map<Long, Integer> rows = new HashMap<>(16);
								while (rs.next()) {
									rows.put(rs.getLong("fid"), rs.getInt("famtprecision"));
								}
								return rows;
							}
						});
				// 更新采购单币种
				int[] successNum = DB.executeBatch(fa, UPDATE_PURCHASE, orgAndBasecurrency);
				// The logged count is the length of the returned array, one element per parameter
				// row in the batch.
				result.setLog("purchase update success count: " + successNum.length);
				result.setSuccess(true);

				// 更新采购单行
				List<Object[]> entries = DB.query(fa, QUERY_PURCHASEBILLENTRY,
						new ResultSetHandler<List<Object[]>>() {
							@Override
							public List<Object[]> handle(ResultSet rs) throws Exception {
								// This query runs after the bill update in the same transaction,
								// so bills just updated already report their new base currency
								// here.
								List<Object[]> rows = new ArrayList<>(16);
								while (rs.next()) {
									// Zero-quantity entries are skipped so that the division below
									// never divides by zero. A null quantity makes compareTo
									// throw, which sends the whole step to the rollback branch.
									if (BigDecimal.ZERO.compareTo(rs.getBigDecimal("fassetqty")) == 0) {
										continue;
									}
									Object[] param = new Object[4];
									// 分录Id
									param[0] = rs.getLong("fentryid");
									// 价税合计
									param[1] = rs.getBigDecimal("ftotalamount");
									// 数量
									param[2] = rs.getBigDecimal("fassetqty");
									// 本位币
									param[3] = rs.getLong("fbasecurrencyid");
									rows.add(param);
								}
								return rows;
							}
						});
				List<Object[]> entryIdAndNewUnitprice = new ArrayList<>(16);
				for (Object[] entry : entries) {
					// Two decimal places are used when the entry's base currency is not found in
					// currencyMap.
					int amt = 2;
					long baseCurrencyId = Long.parseLong(entry[3].toString());
					for (Map.Entry<Long, Integer> mapEntry : currencyMap.entrySet()) {
						if (baseCurrencyId == mapEntry.getKey()) {
							amt = mapEntry.getValue();
							break;
						}
					}
					// 新单位成本 = 价税合计/数量
					 BigDecimal totalAmount = new BigDecimal(entry[1].toString());
					 BigDecimal assetqty = new BigDecimal(entry[2].toString());
					 // Example: a total of 1000.00 and a quantity of 3 with precision 2 give
					 // 333.33, while precision 0 gives 333.
					 BigDecimal newUnitPirce = totalAmount.divide(assetqty,amt, RoundingMode.HALF_UP);
					// The parameter order (price, entry id) follows the placeholders of
					// UPDATE_PURCHASEBILLENTRY.
					Object[] row = new Object[]{newUnitPirce, entry[0]};
					entryIdAndNewUnitprice.add(row);
				}
				if(entryIdAndNewUnitprice != null && entryIdAndNewUnitprice.size() > 0 ){
					int[] res = DB.executeBatch(fa, UPDATE_PURCHASEBILLENTRY, entryIdAndNewUnitprice);
					h.commit();
					result.setLog("update purchaseEntry success count: " + res.length);
					result.setSuccess(true);
				}
			} catch (Exception ex) {
				result.setSuccess(false);
				result.setErrorInfo(ex.getMessage());
				result.setLog("purchase basecurrency update failed :" + ex.getMessage());
				h.markRollback();
			}
		}
		return result;
	}
}
