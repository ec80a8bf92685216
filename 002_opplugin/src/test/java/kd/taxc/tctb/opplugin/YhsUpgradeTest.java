/*
 * Checks the entry upgrade plugin against a small seeded database. seed builds an old tax-rate
 * table of fourteen named leaves that expires 2022-06-30, a new one of nine that starts
 * 2022-07-01, nine entry rows spread over three FIDs, the FID-to-org map and the existing version
 * rows. Each test runs the upgrade and compares the flattened entry and version tables from
 * tables() with expected rows. On success, entries are repointed, cut back or given successors,
 * and orgs 501 and 502 get a new version snapshot. Each failing check must log its message, report
 * failure and leave every table as it was.
 */
package kd.taxc.tctb.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tctb.upgradeservice.YhsEntityUpgradePlugin;

class YhsUpgradeTest {
    // Old leaves get ids 100 + index, new ones 200 + index.
    private static final String[] OLD = {"借款合同", "技术合同", "财产保险合同", "仓储保管合同", "产权转移书据", "营业账簿（其他账簿）",
        "权利、许可证照", "购销合同", "加工承揽合同", "建设工程勘察设计合同", "建筑安装工程承包合同", "货物运输合同", "财产租赁合同", "营业账簿（记载资金的账簿）"};
    private static final String[] NEW = {"借款合同", "技术合同", "财产保险合同", "买卖合同", "承揽合同", "建设工程合同", "运输合同", "租赁合同", "营业账簿"};
    // FID period taxrate effective expiry
    private static final String[] ENTRIES = {"10 season 100 2022-01-01 2022-12-31", "10 year 103 2021-01-01 2023-12-31",
        "10 season 107 2022-01-01 2022-12-31", "10 season 109 2022-01-01 2022-12-31", "10 season 110 2022-04-01 2023-06-30",
        "10 month 104 2022-01-01 2022-12-31", "10 season 111 2022-01-01 2022-03-31", "20 year 112 2022-01-01 2022-12-31",
        "30 season 111 2022-01-01 2022-03-31"};

    @BeforeEach
    void seed() {
        Host.reset();
        DB.execute("INSERT INTO t_tpo_tcsd_taxrate VALUES (1, 'old', '2018-01-01', '2022-06-30'), (2, 'new', '2022-07-01', NULL)");
        // OLD is longer than NEW, so only the first nine indexes also get a new leaf, with ids 200
        // to 208 in NEW's order.
        for (int i = 0; i < OLD.length; i++) {
            leaf(1, 100 + i, OLD[i]);
            if (i < NEW.length) {
                leaf(2, 200 + i, NEW[i]);
            }
        }
        for (int i = 0; i < ENTRIES.length; i++) {
            String[] e = ENTRIES[i].split(" ");
            // Columns are id, FID, sequence, period, a fixed 0.001, taxrate, effective date,
            // expiry date, then '0'; ids run from 300 to 308.
            DB.execute("INSERT INTO t_tctb_yhs_entry VALUES (?, ?, ?, ?, 0.001, ?, ?, ?, '0')", 300 + i, e[0], i + 1, e[1], e[2], e[3], e[4]);
        }
        DB.execute("INSERT INTO t_tctb_tax_main VALUES (10, 501), (20, 502), (30, 503)");
        // Org 501 already has version 3 and org 502 has version 1. Org 503 has none, and its only
        // entry expires before the cut, so it gets no version.
        DB.execute("INSERT INTO t_tctb_tax_ver_yhs VALUES (1, NULL, 501, 'yhs', 1, 3), (2, NULL, 502, 'yhs', 1, 1)");
    }

    private static void leaf(long fid, long id, String name) {
        DB.execute("INSERT INTO t_tpo_tcsd_taxrateentry VALUES (?, ?, ?, '1')", id, fid, "n" + id);
        DB.execute("INSERT INTO t_tpo_tcsd_taxrateentry_l VALUES (?, ?, 'zh_CN', ?)", id, id, name);
    }

    private static List<String> rows(String sql) {
        // Joins each row's values with spaces through String.valueOf, so timestamps read like
        // 2022-06-30 23:59:59.0.
        return DB.query(sql).stream().map(r -> r.values().stream().map(String::valueOf).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    private static List<String> tables() {
        List<String> all = rows("SELECT FID, FTAXRATEID, FPERIOD, FEFFECTIVEDATE, FEXPIRYDATE FROM t_tctb_yhs_entry ORDER BY 1, 2, 4");
        // Appends, for each version row, its org, its version number and the count of its snapshot
        // lines.
        all.addAll(rows("SELECT v.FORG, v.FVER, (SELECT COUNT(*) FROM t_tctb_tax_ver_yhs_e e WHERE e.FID = v.FID) FROM t_tctb_tax_ver_yhs v ORDER BY 1, 2"));
        return all;
    }

    private static UpgradeResult upgrade() {
        return new YhsEntityUpgradePlugin().beforeExecuteSqlWithResult("1.0", "1", "taxc", "yhs.sql");
    }

    @Test
    void upgradeRepointsCutsBackAddsSuccessorsAndWritesSnapshots() {
        assertTrue(upgrade().getLog().contains("taxc-YhsEntityUpgradePlugin succ"));
        String cut = " 2022-06-30 23:59:59.0";
        // In the expected rows, 100 moves whole to 200. Entries still live on the cut close at its
        // last second and get a successor from 2022-07-01: 107 goes to 203, and 109 and 110 go to
        // a single 205 row ending 2023-06-30. Year entries end at 2021-12-31, already expired
        // entries stay, and org 501 gets version 4 holding its nine entries.
        assertEquals(Arrays.asList(
            "10 103 year 2021-01-01 00:00:00.0 2021-12-31 23:59:59.0",
            "10 104 month 2022-01-01 00:00:00.0" + cut,
            "10 107 season 2022-01-01 00:00:00.0" + cut,
            "10 109 season 2022-01-01 00:00:00.0" + cut,
            "10 110 season 2022-04-01 00:00:00.0" + cut,
            "10 111 season 2022-01-01 00:00:00.0 2022-03-31 00:00:00.0",
            "10 200 season 2022-01-01 00:00:00.0 2022-12-31 00:00:00.0",
            "10 203 season 2022-07-01 00:00:00.0 2022-12-31 00:00:00.0",
            "10 205 season 2022-07-01 00:00:00.0 2023-06-30 00:00:00.0",
            "20 112 year 2021-01-01 00:00:00.0 2021-12-31 23:59:59.0",
            "20 207 year 2022-01-01 00:00:00.0 2022-12-31 00:00:00.0",
            "30 111 season 2022-01-01 00:00:00.0 2022-03-31 00:00:00.0",
            "501 3 0", "501 4 9", "502 1 0", "502 2 2"), tables());
    }

    @Test
    void failedChecksRollBackAndAreLogged() {
        String[][] cases = {
            {"INSERT INTO t_tpo_tcsd_taxrate VALUES (3, 'old2', '2017-01-01', '2019-12-31')", "2022年6月30号过期的印花税税目数据不存在或者不唯一"},
            {"DELETE FROM t_tpo_tcsd_taxrateentry_l WHERE FENTRYID = 106", "需要失效的旧税目不存在"},
            {"DELETE FROM t_tpo_tcsd_taxrateentry_l WHERE FENTRYID = 207", "新增新税目，新的税目表不唯一"}};
        for (String[] c : cases) {
            // Each case starts from a fresh seed, because its setup statement changes the data.
            seed();
            DB.execute(c[0]);
            List<String> before = tables();
            UpgradeResult result = upgrade();
            assertTrue(result.getLog().contains(c[1]), c[1]);
            assertFalse(result.isSuccess());
            // The tables must equal the read taken before the upgrade, which shows the failed run
            // was rolled back.
            assertEquals(before, tables());
        }
    }

    @Test
    void anOrgWithoutAVersionGetsVersionOne() {
        DB.execute("DELETE FROM t_tctb_tax_ver_yhs WHERE FORG = 502");
        assertTrue(upgrade().isSuccess());
        List<String> all = tables();
        // ORDER BY puts org 502 last. With its version row deleted, it starts at version 1,
        // holding its two entries.
        assertEquals("502 1 2", all.get(all.size() - 1));
    }
}
