package com.google.code.yadview;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 布局节点：保存元数据、位索引、车道数、尺寸、偏移以及四个方向的相邻节点。
 */
public class LayoutNode {
	/**
	 * Fixed at construction; the layout passes read orientation and extents from it.
	 */
	public final ItemMeta meta;
	public float height,width;
	public int lane;
	public int bitIndex;
	public float offsetX,offsetY;
	// 四个方向的相邻节点
	public LayoutNode leftNeighbor,rightNeighbor,topNeighbor,bottomNeighbor;

	public LayoutNode(ItemMeta metaData) {
		meta = metaData;
	}

	/**
     * 遍历节点，为每个节点设置位索引（横向序列）以及所在组的车道数。
	 * @param nodes 节点列表
	 * @param minDuration 最小时长，小于0时按0处理
	 */
	public static void arrange(ArrayList<LayoutNode> nodes,long minDuration) {
		// A null list is left untouched. Each pass handles only nodes of its own orientation and
		// keeps its own mask, so every node is placed exactly once.
		if(nodes == null)
			return;
		// 先处理非垂直的
		arrangeRows(nodes,minDuration,false);
		// 再处理垂直的
		arrangeRows(nodes,minDuration,true);
	}

	// 统一逻辑：通过布尔参数区分横向与纵向
	public static void arrangeRows(ArrayList<LayoutNode> nodes,long minDuration, boolean vertical) {

		// 存放存活节点
		ArrayList<LayoutNode> activeNodes = new ArrayList<>();
		// 当前组内的所有节点，最后统一设置车道数
		ArrayList<LayoutNode> acceptNodes = new ArrayList<>();

		int totalLanes = 0;
		long activeBitMask = 0;
		long clampedMinDuration = minDuration < 0 ? 0 : minDuration;
		// A group ends when every earlier node has been released, and all its nodes then share the
		// group's peak overlap as their lane count. Example in X with minDuration 0: A 0–10, B
		// 5–15 and C 12–20 get bits 0, 1 and 0, and lane count 2.
		for (LayoutNode node : nodes) {
			// 判断当前车道类型是否匹配目标方向
			if (node.getMeta().isVertical() != vertical) {
				continue; // 跳过不匹配的车道
			}
			activeBitMask = vertical ? removeBlockedY(node, activeNodes.iterator(),activeBitMask) : removeBlockedX(node, activeNodes.iterator(),clampedMinDuration,activeBitMask);

			// 这里如果本车道所有节点都不available那重置
			if (activeNodes.isEmpty()) {
				for (LayoutNode ac : acceptNodes)
					// 当前列数为前一个列数 这样一组车道
					ac.setLane(totalLanes);
				//都清掉所以重置
				acceptNodes.clear();
				totalLanes = 0;
				activeBitMask = 0;
			}

			// Takes the lowest free bit. Once all 64 are taken, later nodes share bit 63, so the
			// shift stays in range.
			int o = firstClearBit(activeBitMask);
			if(o == Long.SIZE)
				o = Long.SIZE - 1;
			activeBitMask |= 1L << o;

			node.setBitIndex(o);
			activeNodes.add(node);
			acceptNodes.add(node);
			// 更新车道数（同时存活节点的最大数量）
			int currentLanes = activeNodes.size();
			totalLanes = totalLanes < currentLanes ? currentLanes : totalLanes;
		}
		// 把这组的都赋值
		for (LayoutNode ac : acceptNodes)
			ac.setLane(totalLanes);
	}

    /**
     * Returns the index of the first clear bit in a 64-bit mask.
     *
     * @param bitMask source
     * @return index of the first 0, or 64 if all bits are set
     */
    public static int firstClearBit(long bitMask) {
		// Example: 0b0111 gives 3, and all ones gives 64.
		for (int index = 0; index < Long.SIZE ; index++)
            if ((bitMask & (1L << index)) == 0)
                return index;
        return Long.SIZE;
    }

    /**
     * Removes the nodes that end before the given node starts and clears their bits.
     *
     * @param interval node
     * @return the updated bit mask
     */
	public static long removeBlockedY(LayoutNode interval, Iterator<LayoutNode> stack, long bitMask) {
        while (stack.hasNext()) {
			LayoutNode endedInterval = stack.next();
            // The comparison is strict, so a node ending exactly where this one starts still
            // overlaps here, unlike in the X pass.
            if (endedInterval.getMeta().getEndY() < interval.getMeta().getStartY()) {
				int bitIndex = endedInterval.getBitIndex();
                bitMask &= ~(1L << bitIndex);
                stack.remove();
            }
        }

		return bitMask;
    }
    /**
     * Removes the nodes that end (with at least the minimum duration) before the given node starts
     * and clears their bits.
     *
     * @param interval node
     * @return the updated bit mask
     */
	public static long removeBlockedX(LayoutNode interval, Iterator<LayoutNode> stack,long minDuration, long bitMask) {
		long start = interval.getMeta().getStartX();
        while (stack.hasNext()) {
			LayoutNode endedInterval = stack.next();
			// The effective end is start plus the longer of length and minDuration. Example:
			// 100–105 with minDuration 30 ends at 130, so a node starting at 120 still overlaps.
			long offsetX = endedInterval.getMeta().getEndX()-endedInterval.getMeta().getStartX();
			offsetX = offsetX >=  minDuration ? offsetX : minDuration;
			long endedEnd = endedInterval.getMeta().getStartX() + offsetX;
            if (endedEnd <= start) {
				int bitIndex = endedInterval.getBitIndex();
                bitMask &= ~(1L << bitIndex);
                stack.remove();
            }
        }

		return bitMask;
    }
	public float getHeight() {
		return height;
	}
	public int getBitIndex() {
		return bitIndex;
	}
	public ItemMeta getMeta() {
		return meta;
	}

	public float getWidth() {
		return width;
	}

	public int getLane() {
		return lane;
	}

	public LayoutNode getBottomNeighbor() {
		return bottomNeighbor;
	}

	public LayoutNode getRightNeighbor() {
		return rightNeighbor;
	}

	public LayoutNode getLeftNeighbor() {
		return leftNeighbor;
	}

	public LayoutNode getTopNeighbor() {
		return topNeighbor;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setBitIndex(int bitIndex) {
		this.bitIndex = bitIndex;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public void setLane(int lane) {
		this.lane = lane;
	}
	public void setBottomNeighbor(LayoutNode bottomNeighbor) {
		this.bottomNeighbor = bottomNeighbor;
	}

	public void setRightNeighbor(LayoutNode rightNeighbor) {
		this.rightNeighbor = rightNeighbor;
	}

	public void setLeftNeighbor(LayoutNode leftNeighbor) {
		this.leftNeighbor = leftNeighbor;
	}

	public void setTopNeighbor(LayoutNode topNeighbor) {
		this.topNeighbor = topNeighbor;
	}
	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
}
