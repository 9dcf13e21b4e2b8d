package com.allavan.common.config.mbean;

import java.io.Serializable;

/**
 * 配置模型
 */
public interface IConfigModel extends Serializable {
}
