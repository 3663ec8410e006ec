package lib.flashsupport.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 一段 Flash 动画：每一帧（键为帧号的文字 "0"、"1"…）所有图层的状态，第 0 个图层在最上面。
 */
public class AnimData {
	public Map<String, ArrayList<KeyFrameData>> keyFrameData = new HashMap<>();
	/** 总帧数 */
	public int frameCount;
}
