/*
 * Builds per-session DAOs for the six entity types. The constructor copies each DAO config out of
 * the map that DaoMaster filled, gives the copy an identity scope of the requested type, builds
 * the DAO over that copy and this session, and registers the DAO by entity class so the base
 * session can route generic calls. The configs stay in fields so that clear can empty every DAO's
 * identity scope at once. The getters hand out the same DAO instances for the whole life of the
 * session.
 */
package com.syromex.bigdl.core.dao.generated;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

	private final DaoConfig dealEntityDaoConfig;
	private final DaoConfig dealsListEntityDaoConfig;
	private final DaoConfig couponDetailsEntityDaoConfig;
	private final DaoConfig genericCacheEntityDaoConfig;
	private final DaoConfig offlineCouponEntityDaoConfig;
	private final DaoConfig offlineCouponDataEntityDaoConfig;

	private final DealEntityDao dealEntityDao;
	private final DealsListEntityDao dealsListEntityDao;
	private final CouponDetailsEntityDao couponDetailsEntityDao;
	private final GenericCacheEntityDao genericCacheEntityDao;
	private final OfflineCouponEntityDao offlineCouponEntityDao;
	private final OfflineCouponDataEntityDao offlineCouponDataEntityDao;

	/**
	 * The map must hold an entry for each of the six DAO classes; a missing one makes get return
	 * null, and the clone call then throws NullPointerException.
	 */
	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// Cloning keeps the identity scope set up next on this session's copy, so the master's
		// shared config and other sessions are untouched.
		dealEntityDaoConfig = daoConfigMap.get(DealEntityDao.class)
				.clone();
		dealEntityDaoConfig.initIdentityScope(type);

		dealsListEntityDaoConfig = daoConfigMap
				.get(DealsListEntityDao.class).clone();
		dealsListEntityDaoConfig.initIdentityScope(type);

		couponDetailsEntityDaoConfig = daoConfigMap
				.get(CouponDetailsEntityDao.class).clone();
		couponDetailsEntityDaoConfig.initIdentityScope(type);

		genericCacheEntityDaoConfig = daoConfigMap
				.get(GenericCacheEntityDao.class).clone();
		genericCacheEntityDaoConfig.initIdentityScope(type);

		offlineCouponEntityDaoConfig = daoConfigMap
				.get(OfflineCouponEntityDao.class).clone();
		offlineCouponEntityDaoConfig.initIdentityScope(type);

		offlineCouponDataEntityDaoConfig = daoConfigMap.get(
				OfflineCouponDataEntityDao.class).clone();
		offlineCouponDataEntityDaoConfig.initIdentityScope(type);

		dealEntityDao = new DealEntityDao(dealEntityDaoConfig,
				this);
		dealsListEntityDao = new DealsListEntityDao(
				dealsListEntityDaoConfig, this);
		couponDetailsEntityDao = new CouponDetailsEntityDao(
				couponDetailsEntityDaoConfig, this);
		genericCacheEntityDao = new GenericCacheEntityDao(
				genericCacheEntityDaoConfig, this);
		offlineCouponEntityDao = new OfflineCouponEntityDao(
				offlineCouponEntityDaoConfig, this);
		offlineCouponDataEntityDao = new OfflineCouponDataEntityDao(
				offlineCouponDataEntityDaoConfig, this);

		// Registering by entity class lets the base session's generic operations pick the DAO from
		// an object's class; an entity class not listed here has no DAO in this session.
		registerDao(DealEntity.class, dealEntityDao);
		registerDao(DealsListEntity.class, dealsListEntityDao);
		registerDao(CouponDetailsEntity.class, couponDetailsEntityDao);
		registerDao(GenericCacheEntity.class, genericCacheEntityDao);
		registerDao(OfflineCouponEntity.class, offlineCouponEntityDao);
		registerDao(OfflineCouponDataEntity.class, offlineCouponDataEntityDao);
	}

	/**
	 * Empties the identity scope of each DAO, so the next load of any row reads the database and
	 * builds a new object instead of returning an instance cached earlier in this session.
	 */
	public void clear() {
		dealEntityDaoConfig.getIdentityScope().clear();
		dealsListEntityDaoConfig.getIdentityScope().clear();
		couponDetailsEntityDaoConfig.getIdentityScope().clear();
		genericCacheEntityDaoConfig.getIdentityScope().clear();
		offlineCouponEntityDaoConfig.getIdentityScope().clear();
		offlineCouponDataEntityDaoConfig.getIdentityScope().clear();
	}

	public DealEntityDao getDealEntityDao() {
		return dealEntityDao;
	}

	public DealsListEntityDao getDealsListEntityDao() {
		return dealsListEntityDao;
	}

	public CouponDetailsEntityDao getCouponDetailsEntityDao() {
		return couponDetailsEntityDao;
	}

	public GenericCacheEntityDao getGenericCacheEntityDao() {
		return genericCacheEntityDao;
	}

	public OfflineCouponEntityDao getOfflineCouponEntityDao() {
		return offlineCouponEntityDao;
	}

	public OfflineCouponDataEntityDao getOfflineCouponDataEntityDao() {
		return offlineCouponDataEntityDao;
	}

}
