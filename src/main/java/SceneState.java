// 开场动画的状态：GameScene 创建它，但不使用它的任何成员
public final class SceneState
{
}
