package com.brilatra;

/**
 * 充值页：就是 Pay2Activity 的设计（金额 + 微信/支付宝），各处都以 PayActivity 打开它。
 * PayActivity.PayActivity 是继承来的静态字段，指向最近打开的充值页（支付宝支付成功后关闭它）。
 */
public class PayActivity extends Pay2Activity {
}
