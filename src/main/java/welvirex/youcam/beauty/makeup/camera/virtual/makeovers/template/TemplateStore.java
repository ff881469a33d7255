package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

public class TemplateStore {
}
