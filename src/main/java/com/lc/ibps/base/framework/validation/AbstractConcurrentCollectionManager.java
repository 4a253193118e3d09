/*
 * Keeps named maps of key to millisecond timestamp in one static concurrent map shared by every
 * manager instance. A map is created lazily through createMap on the first getMap for its name,
 * and that name is then recorded in a copy-on-write name set. renewAndRemoveMap walks each
 * recorded name. For each, it first resets entries at most 45 seconds old to the current time,
 * then removes entries at least a minute old. Changes to the name set are serialized on a separate
 * lock object, while readers iterate the volatile snapshot without locking.
 */
package com.lc.ibps.base.framework.validation;

import cn.hutool.core.date.SystemClock;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConcurrentCollectionManager implements IConcurrentCollectionManager {
	private static final Logger logger = LoggerFactory.getLogger(AbstractConcurrentCollectionManager.class);
	private String name;
	
	/**
	 * Static, so managers with different names still read and write the same maps, keyed only by
	 * map name.
	 */
	private static final Map<String, Map<String, Long>> concurrentMap = Maps.newConcurrentMap();
	/**
	 * Never mutated in place: each change publishes a new unmodifiable set, so a loop already
	 * iterating an older snapshot is unaffected.
	 */
	private static volatile Set<String> mapNames = Collections.emptySet();
	/**
	 * map name 更新锁（mapNames 每次更新都换成新集合，不能用它加锁）
	 */
	private static final Object mapNamesLock = new Object();

	public AbstractConcurrentCollectionManager(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see com.lc.ibps.base.framework.validation.IConcurrentCollectionManager#getMap(java.lang.String)
	 */
	@Override
	public Map<String, Long> getMap(final String name) {
		// Lock-free fast path; only a miss enters the synchronized double-check, and only a
		// non-null createMap result is cached.
		Map<String, Long> map = concurrentMap.get(name);
		if(map != null){
			return map;
		} else {
			synchronized (concurrentMap) {
				map = concurrentMap.get(name);
				if(map == null){
					map = createMap(name);
					if(map != null){
						concurrentMap.put(name, map);
					}
				}
			}
			
			// 更新维护的map name。
			updateMapNames(name);
		}
		
		return map;
	}
	
	@Override
	public void renewAndRemoveMap() {
		// Renewal runs before removal, so an entry 30 seconds old is reset to now and survives. An
		// entry 50 seconds old is neither renewed nor removed on this pass.
		for (String name : mapNames) {
			// 续期
			renewIfTimestampLessEqual45Seconds(name);
			// 删除
			removeIfTimestampGreatEqual1Minutes(name);
		}
	}

	@Override
	public void renewIfTimestampLessEqual45Seconds(String name) {
		modifiedMaps(name, false);
	}

	@Override
	public void removeIfTimestampGreatEqual1Minutes(String name) {
		modifiedMaps(name, true);
	}

	private void modifiedMaps(String name, boolean removable) {
		Map<String, Long> map = this.getMap(name);
		Set<String> keys = map.keySet();
		long currentTimeMillis = SystemClock.now();
		for(String key : keys){
			if(removable){
				// Example: now 100000 and stored 40000 gives 60000, which meets the limit, so the
				// entry is removed.
				if(currentTimeMillis - map.get(key) >= 60 * 1000){
					Long previous = map.remove(key);
					if(logger.isDebugEnabled()){
						logger.debug("Remove data if timestamp great and equal 1 minutes currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis, previous);
					}
				}
			}else{
				if(currentTimeMillis - map.get(key) <= 45 * 1000){
					// replace writes only if the key is still present, so a key removed meanwhile
					// is not put back.
					Long previous = map.replace(key, currentTimeMillis);
					if(logger.isDebugEnabled()){
						logger.debug("Renew data if timestamp less and equal 45 seconds currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis, previous);
					}
				}
			}
		}
	}
	
	@Override
	public Collection<String> getMapNames() {
		return mapNames;
	}
	
	@Override
	public void removeMapName(final String name) {
		synchronized (mapNamesLock) {
			// Copy, edit, then publish, so threads holding the previous set never see a partial
			// change.
			Set<String> setNames = new LinkedHashSet<>(mapNames.size());
			setNames.addAll(mapNames);
			setNames.remove(name);
			
			if(logger.isDebugEnabled()){
				logger.debug("removeMapName Concurrent name={}, mapNames.size={}", name, mapNames.size());
				logger.debug("removeMapName Concurrent name={}, setNames.size={}", name, setNames.size());
			}
			
			mapNames = Collections.unmodifiableSet(setNames);
		}
	}

	/**
	 * Returns the shared static map itself, so changes made through it affect every instance.
	 */
	protected Map<String, Map<String, Long>> getConcurrentMap() {
		return concurrentMap;
	}
	
	/**
	 * 添加concurrent map name。
	 * @param name
	 */
	private void updateMapNames(final String name) {
		synchronized (mapNamesLock) {
			// When a name is first registered, entries already at least a minute old are purged
			// once, before the periodic sweep starts covering that name.
			if (!mapNames.contains(name)) {
				//移除过期的map，防止数据过期无法删除
				removeIfTimestampGreatEqual1Minutes(name);
				
				if(logger.isDebugEnabled()){
					logger.debug("updateMapNames Concurrent name={}, mapNames.size={}", name, mapNames.size());
				}
				
				Set<String> setNames = new LinkedHashSet<>(mapNames.size() + 1);
				setNames.addAll(mapNames);
				setNames.add(name);
				mapNames = Collections.unmodifiableSet(setNames);
			}
		}
	}
}
