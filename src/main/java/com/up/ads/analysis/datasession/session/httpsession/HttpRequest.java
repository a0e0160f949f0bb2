/*
 * Wraps one list of queued records and cuts it into send batches. Each record is a Map: its
 * "value" string is added to the batch body and its "ID" goes into a comma-separated id string.
 * Entries that are not Maps, or that lack a String value, are skipped. offset marks how far the
 * list has been packed, so restartBatch called after each delivered batch walks the list in
 * batches. retryCount and failCount let the sender choose between resending the same values and
 * dropping the request.
 */
package com.up.ads.analysis.datasession.session.httpsession;

import java.util.List;
import java.util.Map;

/**
 * 数据上报时，数据需要进行分大小包，发送数据保存的实体类
 * 
 * 三次尝试依然失败则删除，不再重发
 */
public class HttpRequest {
	public int requestId;		// 用于调试标记
	public List dataList;		// 初始化数据列表
	
	/**
	 * Index of the first record not yet packed; hasMore compares it with the list size.
	 */
	private int offset;
	private int itemCount;
	private int batchBytes;
	private int batchCount;
	private int lastBatchSize;
	private String ids;
	private String values;
	private int retryCount;			// 请求出错重试次数（允许最多3次）
	/**
	 * Counts failed send attempts. It is compared with 128 in hasTooManyFailures.
	 */
	private int failCount;
	private boolean truncated;		// 数据是否已经切割过（批量处理）

	public HttpRequest(List list) {
		this.dataList = list;
	}

	/**
	 * 网络请求重试次数
	 */
	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * 重置重试次数值
	 */
	public void resetRetryCount() {
		retryCount = 0;
	}

	/**
	 * 检查请求是否需要重试
	 */
	public boolean canRetry() {
		return retryCount < 3;
	}

	/**
	 * 增加重试次数计数器
	 */
	public void incrementRetryCount() {
		retryCount++;
	}

	/**
	 * 增加失败统计次数计数器
	 */
	public void incrementFailCount() {
		failCount++;
	}

	/**
	 * 检查失败次数是否太多
	 */
	public boolean hasTooManyFailures() {
		// failCount is never reset here, unlike retryCount, so failures from every batch of this
		// request add up.
		return failCount > 128;
	}
	
	/**
	 * 获取需要发送的数据内容json字符串
	 */
	public String getValues(){
		return values;
	}
	
	/**
	 * 获取累积发送中的数据 id 列表
	 */
	public String getIds(){
		return ids;
	}
	
	/**
	 * 获取数据队列发送到位置
	 */
	public int getOffset() {
		return this.offset;
	}
	
	/**
	 * 从数据（map 结构存储）中取id 值，取不到时返回 -1
	 */
	private int getIdFromMap(Map<String, Object> map) {
		if (map != null && map.containsKey("ID")) {
			Object value = map.get("ID");
			if (value instanceof Integer)
				return ((Integer) value).intValue();
			if (value instanceof Long) {
				return ((Long) value).intValue();
			}
		}
		return -1;
	}
	
	/**
	 * 从（map 结构存储）数据列表中取 value 值
	 */
	private String getValueFromMap(Map<String, Object> map){
		if (map != null && map.containsKey("value")) {
			Object value = map.get("value");
			 if (value instanceof String)
				return (String) value;
		}
		return null;
	}

	/**
	 * 数据列表中是否还有未打包发送的数据
	 */
	public boolean hasMore() {
		if (this.dataList != null) {
			return this.offset < this.dataList.size();
		}
		return false;
	}

	/**
	 * 获取打包本次发送单独的批次数量
	 */
	public int getBatchCount() {
		return batchCount;
	}

	/**
	 * 获取最后一包发送的数据数量
	 */
	public int getLastBatchSize() {
		return lastBatchSize;
	}

	/**
	 * 重置批次状态后重新打包单次发送的数据
	 */
	public String restartBatch() {
		itemCount = 0;
		batchBytes = 0;
		lastBatchSize = 0;
		ids = null;
		values = null;
		return buildNextBatch();
	}

	/**
	 * 从当前位置开始打包下一批发送数据
	 */
	public String buildNextBatch() {
		// With no records left, this returns the current values, which is null right after
		// restartBatch; HttpSession removes the request when it gets null.
		if (hasMore()) {
			int start = offset;	// 本批次的起始位置
			int dataLength = batchBytes;
			truncated = false;
			StringBuilder dataBuffer = new StringBuilder();
			StringBuilder idBuffer = new StringBuilder();

			// ids and values from an earlier call are carried over, so calling this again without
			// restartBatch grows the same batch instead of starting a new one.
			if (ids != null) {
				idBuffer.append(ids);
				ids = null;
			}

			if (values != null) {
				dataBuffer.append(values);
				values = null;
			}

			int i = offset;
			for (; i < dataList.size(); i++) {
				Object object = dataList.get(i);
				if (!(object instanceof Map)) {
					continue;
				}

				Map<String, Object> map = (Map) object;
				String value = getValueFromMap(map);
				if (value == null) {
					continue;
				}

				// itemCount is raised before the size check, so the record that stops a batch is
				// still counted; restartBatch resets it.
				itemCount += 1;
				int length = value.length();
				// 数据较多时，适当的减少一包数据的大小
				if (itemCount <= 100) {
					// The itemCount >= 2 test lets an oversized first record through on its own.
					// Example: with records of 20000 chars the total goes 20000, then 40000, and
					// the third would reach 60000 >= 49152, so the batch ends with two records and
					// offset on the third.
					if (dataLength + length >= 49152 && itemCount >= 2) {
						truncated = true;	// 累积数据超过一定大小，截断
						break;
					}

					dataLength += length;
					dataBuffer.append(value);
					idBuffer.append(getIdFromMap(map)).append(",");
				}
			
				// 数据较多时，适当的减少一包数据的大小
				else if (dataLength + length >= 16384) {
					truncated = true;
					break;
				} else {
					dataLength += length;
					dataBuffer.append(value);
					idBuffer.append(getIdFromMap(map)).append(",");
				}
			}

			batchCount++;
			offset = i;
			batchBytes = dataLength;
			// Counts skipped entries as well as the records actually appended.
			lastBatchSize = i - start;
			ids = idBuffer.toString();
			values = dataBuffer.toString();
		}

		return values;
	}

	/**
	 * 将数据的数据内的 数据id 加入到现有已经发送数据的 id 后面
	 */
	public String buildIdList() {
		// Joins any ids already packed with the ids of every Map from offset to the end; a record
		// without an ID shows as -1.
		StringBuilder idBuffer = new StringBuilder();
		if (ids != null) {
			idBuffer.append(ids);
			if (!ids.endsWith(",")) {
				idBuffer.append(",");
			}
			ids = null;
		}

		for (int i = offset; i < dataList.size(); i++) {
			Object object = dataList.get(i);
			if (!(object instanceof Map)) {
				continue;
			}

			Map<String, Object> map = (Map) object;
			int id = getIdFromMap(map);
			idBuffer.append(id);
			// No comma follows the last list entry, unlike the trailing commas buildNextBatch
			// leaves in ids.
			if (i < dataList.size() - 1)
				idBuffer.append(",");
		}
		return idBuffer.toString();
	}
}
