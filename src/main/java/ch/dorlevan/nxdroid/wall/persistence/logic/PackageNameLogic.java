/*
 * Static helpers that save, read back and wipe a list of package names through a cached DAO of
 * KillerEntity rows, one row per name.
 */
package ch.dorlevan.nxdroid.wall.persistence.logic;

import ch.dorlevan.nxdroid.wall.persistence.entity.KillerEntity;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

import java.util.ArrayList;
import java.util.List;

public final class PackageNameLogic {

	public static void deleteAll(SizedCachedDao<KillerEntity> packageDao) {
		for (KillerEntity killedPackage : packageDao.findAll()) {
			packageDao.deleteById(killedPackage);
		}
		// The single flush comes after every row has been deleted.
		packageDao.flush();
	}

	public static void savePackageNames(SizedCachedDao<KillerEntity> packageDao, List<String> packageNames) {
		for (String packageName : packageNames) {

			KillerEntity killedPackage = packageDao.newEntity();
			killedPackage.setPackageName(packageName);

			packageDao.cache(killedPackage);
			// Flushes after each name. The loop itself does no duplicate check, so a repeated name
			// gets its own entity.
			packageDao.flush();
		}
	}

	public static List<String> loadPackageNames(SizedCachedDao<KillerEntity> packageDao) {
		List<String> result = new ArrayList<String>();

		for (KillerEntity killedPackage : packageDao.findAll())
			result.add(killedPackage.getPackageName());

		return result;
	}
}
