package kd.taxc.tsate.velocity.resourceloader;

import org.apache.velocity.runtime.resource.loader.FileResourceLoader;

/**
 * 报文模板加载器：从 file.resource.loader.path 指定的目录（模板复制到用户目录后的所在目录）按文件名加载模板，
 * 编码取 resource.default_encoding。
 */
public class KdResourceLoader extends FileResourceLoader {
}
