/*
 * Base for handlers that turn one or more XML configuration files into a typed model and back.
 * getModel collects the modules of every file, in file order, and passes them to the subclass's
 * toModel. doSave passes the model and those same Module objects to toModule and then rewrites
 * every file, so toModule must change the modules in place for a change to reach disk.
 */
package com.allavan.common.config.mbean;

import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 配置处理器：在配置文件与配置模型之间转换
 */
public abstract class AbstractConfigurationHandler<T extends IConfigModel> {
    private Configuration[] configs;

    public AbstractConfigurationHandler(Configuration[] configs) {
        this.configs = configs;
    }

    /**
     * Each path is parsed here, so a missing or malformed file fails at construction with
     * IllegalArgumentException.
     */
    public AbstractConfigurationHandler(String[] fileLocations) {
        this.configs = new Configuration[fileLocations.length];
        for (int i = 0; i < fileLocations.length; i++) {
            configs[i] = new Configuration(fileLocations[i]);
        }
    }

    public abstract T toModel(Module[] modules);

    public abstract void toModule(T model, Module[] modules);

    public abstract void toLoad(T model);

    public abstract void toUnload();

    public T getModel() {
        return toModel(getModules());
    }

    public void doSave(T model) {
        toModule(model, getModules());
        for (Configuration config : configs) {
            config.save();
        }
    }

    /**
     * Configuration.getModules returns its own array, so these are the live Module objects that
     * save later writes out.
     */
    private Module[] getModules() {
        List<Module> modules = new ArrayList<Module>();
        for (Configuration config : configs) {
            modules.addAll(Arrays.asList(config.getModules()));
        }
        return modules.toArray(new Module[modules.size()]);
    }
}
